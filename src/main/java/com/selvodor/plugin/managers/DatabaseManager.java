package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.utils.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stores player stats and achievements in SQLite (a file in the data folder) or MySQL, over one
 * connection kept open until close and opened again when lost. Errors are logged, never thrown
 * at the game.
 */
public class DatabaseManager {

    private final SelvodorPlugin plugin;
    private Connection connection;
    // "INSERT OR IGNORE" in SQLite, "INSERT IGNORE" in MySQL: adds a row only if its key is new.
    private String insertIgnore;

    public DatabaseManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database named by database.type and makes the tables if absent.
     * @return false (and logged) when it cannot be opened
     */
    public boolean initialize() {
        ConfigManager config = plugin.getConfigManager();
        try {
            // This sets connection and insertIgnore. Every other method except close needs it to
            // have succeeded, because connection() reads the field without a null check.
            open();
            try (Statement statement = connection.createStatement()) {
                // 36 characters hold a UUID in its hyphenated text form, and 16 is the longest
                // Minecraft player name. The counters default to 0, so a row made with only a uuid
                // reads as all zeros.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS selvodor_players ("
                        + "uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16), "
                        + "games_played INT NOT NULL DEFAULT 0, games_won INT NOT NULL DEFAULT 0, "
                        + "total_points INT NOT NULL DEFAULT 0, microgames_won INT NOT NULL DEFAULT 0)");
                // The two-column key lets each player hold each achievement once. insertIgnore
                // depends on it to skip a repeat.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS selvodor_achievements ("
                        + "uuid VARCHAR(36) NOT NULL, achievement VARCHAR(32) NOT NULL, "
                        + "PRIMARY KEY (uuid, achievement))");
            }
            plugin.log("Connected to " + config.getDatabaseType() + " database");
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not open the database: " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes the player's row if absent and keeps the stored name current.
     */
    public void createPlayerData(UUID uuid, String name) {
        try {
            // An ignored insert followed by an update works in both databases, where an upsert
            // would need different syntax for each.
            insertPlayerRow(uuid);
            try (PreparedStatement ps = connection().prepareStatement("UPDATE selvodor_players SET name = ? WHERE uuid = ?")) {
                ps.setString(1, name);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not create player data for " + name + ": " + e.getMessage());
        }
    }

    /**
     * Integer values under games_played, games_won, total_points and microgames_won; empty when
     * the player has no row (or on an error).
     */
    public Map<String, Object> getPlayerStats(UUID uuid) {
        Map<String, Object> stats = new HashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT games_played, games_won, total_points, microgames_won FROM selvodor_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // No row leaves the map empty, so callers must treat every key as possibly absent.
                if (rs.next()) {
                    stats.put("games_played", rs.getInt("games_played"));
                    stats.put("games_won", rs.getInt("games_won"));
                    stats.put("total_points", rs.getInt("total_points"));
                    stats.put("microgames_won", rs.getInt("microgames_won"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load stats for " + uuid + ": " + e.getMessage());
        }
        return stats;
    }

    /**
     * Writes the four counters, making the row first if the player has none.
     */
    public void updatePlayerStats(UUID uuid, int gamesPlayed, int gamesWon, int totalPoints, int microgamesWon) {
        try {
            insertPlayerRow(uuid);
            try (PreparedStatement ps = connection().prepareStatement("UPDATE selvodor_players SET games_played = ?, "
                    + "games_won = ?, total_points = ?, microgames_won = ? WHERE uuid = ?")) {
                ps.setInt(1, gamesPlayed);
                ps.setInt(2, gamesWon);
                ps.setInt(3, totalPoints);
                ps.setInt(4, microgamesWon);
                ps.setString(5, uuid.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save stats for " + uuid + ": " + e.getMessage());
        }
    }

    public List<UUID> getAllPlayerUUIDs() {
        List<UUID> uuids = new ArrayList<>();
        try (Statement statement = connection().createStatement();
             ResultSet rs = statement.executeQuery("SELECT uuid FROM selvodor_players")) {
            while (rs.next()) {
                uuids.add(UUID.fromString(rs.getString("uuid")));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not list players: " + e.getMessage());
        }
        return uuids;
    }

    /**
     * Stored by the achievement's enum name, once per player and achievement.
     */
    public void savePlayerAchievement(UUID uuid, Achievement achievement) {
        try (PreparedStatement ps = connection().prepareStatement(
                insertIgnore + " INTO selvodor_achievements (uuid, achievement) VALUES (?, ?)")) {
            ps.setString(1, uuid.toString());
            // Stored under the enum constant's name. Renaming or removing a constant makes valueOf
            // in loadPlayerAchievements throw IllegalArgumentException for rows saved under the
            // old name.
            ps.setString(2, achievement.name());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save achievement " + achievement.name() + " for " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * A mutable set, empty when the player has none.
     */
    public Set<Achievement> loadPlayerAchievements(UUID uuid) {
        Set<Achievement> achievements = new HashSet<>();
        try (PreparedStatement ps = connection().prepareStatement("SELECT achievement FROM selvodor_achievements WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    achievements.add(Achievement.valueOf(rs.getString("achievement")));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load achievements for " + uuid + ": " + e.getMessage());
        }
        return achievements;
    }

    public void close() {
        // There is nothing to close when open never succeeded.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not close the database: " + e.getMessage());
        }
    }

    private void open() throws SQLException {
        ConfigManager config = plugin.getConfigManager();
        // Any type other than mysql, in any letter case, selects SQLite.
        if (config.getDatabaseType().equalsIgnoreCase("mysql")) {
            // The URL carries no extra driver options. Only the host, port and database name from
            // the config go into it.
            String url = "jdbc:mysql://" + config.getMySQLHost() + ":" + config.getMySQLPort() + "/" + config.getMySQLDatabase();
            connection = DriverManager.getConnection(url, config.getMySQLUsername(), config.getMySQLPassword());
            insertIgnore = "INSERT IGNORE";
        } else {
            // The SQLite driver creates database.db on first connect but not its folder, so the
            // folder is made first.
            plugin.getDataFolder().mkdirs();
            File file = new File(plugin.getDataFolder(), "database.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            insertIgnore = "INSERT OR IGNORE";
        }
    }

    /**
     * The connection, opened again first when it is no longer valid (a MySQL server closes an idle
     * one after its wait_timeout).
     */
    private Connection connection() throws SQLException {
        // isValid waits up to 2 seconds for an answer. Reopening replaces the field and sets
        // insertIgnore again from the current config.
        if (!connection.isValid(2)) {
            open();
        }
        return connection;
    }

    private void insertPlayerRow(UUID uuid) throws SQLException {
        // Only uuid is given. The counters take their defaults, and name stays null until
        // createPlayerData sets it.
        try (PreparedStatement ps = connection().prepareStatement(insertIgnore + " INTO selvodor_players (uuid) VALUES (?)")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }
}
