/*
 * Keeps each player's counters in an in-memory map keyed by UUID, loading a player's row from the
 * database manager the first time any method touches that UUID and writing it back only when
 * savePlayerStats or saveAllStats is called. The increment and point methods all go through
 * getPlayerStats, so they work on cached objects and then ask the achievement manager, when one
 * exists, to re-check that player. currentGamePoints lives only in the cache: addPoints adds to it
 * and resetCurrentGamePoints clears it, but it is never written to the database.
 */
package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages player statistics with a session cache backed by the database
 */
public class StatsManager {
    
    /**
     * Represents a player's statistics
     */
    public static class PlayerStats {
        private final UUID uuid;
        private int gamesPlayed;
        private int gamesWon;
        private int totalPoints;
        private int microgamesWon;
        private int currentGamePoints;
        
        public PlayerStats(UUID uuid) {
            this.uuid = uuid;
            this.gamesPlayed = 0;
            this.gamesWon = 0;
            this.totalPoints = 0;
            this.microgamesWon = 0;
            this.currentGamePoints = 0;
        }
        
        public UUID getUuid() { return uuid; }
        public int getGamesPlayed() { return gamesPlayed; }
        public void setGamesPlayed(int gamesPlayed) { this.gamesPlayed = gamesPlayed; }
        public int getGamesWon() { return gamesWon; }
        public void setGamesWon(int gamesWon) { this.gamesWon = gamesWon; }
        public int getTotalPoints() { return totalPoints; }
        public void setTotalPoints(int totalPoints) { this.totalPoints = totalPoints; }
        public int getMicrogamesWon() { return microgamesWon; }
        public void setMicrogamesWon(int microgamesWon) { this.microgamesWon = microgamesWon; }
        public int getCurrentGamePoints() { return currentGamePoints; }
        public void setCurrentGamePoints(int currentGamePoints) { this.currentGamePoints = currentGamePoints; }
        
        /**
         * Returns a percentage, not a fraction: 3 wins in 4 games gives 3.0 / 4 * 100.0 = 75.0,
         * and zero games returns 0.0 instead of dividing by zero.
         */
        public double getWinRate() {
            if (gamesPlayed == 0) return 0.0;
            return (double) gamesWon / gamesPlayed * 100.0;
        }
    }

    private final SelvodorPlugin plugin;
    /**
     * Cache of loaded stats; nothing in this class removes entries, so a player stays cached after
     * the first lookup.
     */
    private final Map<UUID, PlayerStats> sessionStats;

    public StatsManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.sessionStats = new HashMap<>();
    }

    /**
     * Get player stats from session cache or database
     */
    public PlayerStats getPlayerStats(UUID uuid) {
        if (!sessionStats.containsKey(uuid)) {
            Map<String, Object> dbStats = plugin.getDatabaseManager().getPlayerStats(uuid);
            PlayerStats stats = new PlayerStats(uuid);
            
            // An empty map means no stored row, so the player keeps the all-zero defaults from the
            // constructor; otherwise each column value is cast to Integer.
            if (!dbStats.isEmpty()) {
                stats.setGamesPlayed((Integer) dbStats.get("games_played"));
                stats.setGamesWon((Integer) dbStats.get("games_won"));
                stats.setTotalPoints((Integer) dbStats.get("total_points"));
                stats.setMicrogamesWon((Integer) dbStats.get("microgames_won"));
            }
            
            sessionStats.put(uuid, stats);
        }
        // Both branches end here, so repeated calls for one UUID return the same object and
        // changes made to it persist across calls.
        return sessionStats.get(uuid);
    }

    /**
     * Save player stats to database
     */
    public void savePlayerStats(UUID uuid) {
        // Only players already in the cache are saved; an unknown UUID is ignored rather than
        // triggering a database load.
        PlayerStats stats = sessionStats.get(uuid);
        if (stats != null) {
            plugin.getDatabaseManager().updatePlayerStats(uuid, 
                stats.getGamesPlayed(), 
                stats.getGamesWon(), 
                stats.getTotalPoints(), 
                stats.getMicrogamesWon());
        }
    }

    /**
     * Save all cached stats to database
     */
    public void saveAllStats() {
        for (UUID uuid : sessionStats.keySet()) {
            savePlayerStats(uuid);
        }
    }

    /**
     * Goes through getPlayerStats, so the first increment for an uncached player loads the stored
     * row before adding 1.
     */
    public void incrementGamesPlayed(UUID uuid) {
        PlayerStats stats = getPlayerStats(uuid);
        stats.setGamesPlayed(stats.getGamesPlayed() + 1);
        checkAchievements(uuid);
    }

    public void incrementGamesWon(UUID uuid) {
        PlayerStats stats = getPlayerStats(uuid);
        stats.setGamesWon(stats.getGamesWon() + 1);
        checkAchievements(uuid);
    }

    public void addPoints(UUID uuid, int points) {
        PlayerStats stats = getPlayerStats(uuid);
        stats.setTotalPoints(stats.getTotalPoints() + points);
        // Points count toward both the lifetime total and the per-game tally, so a negative value
        // lowers both.
        stats.setCurrentGamePoints(stats.getCurrentGamePoints() + points);
        checkAchievements(uuid);
    }

    public void incrementMicrogamesWon(UUID uuid) {
        PlayerStats stats = getPlayerStats(uuid);
        stats.setMicrogamesWon(stats.getMicrogamesWon() + 1);
        checkAchievements(uuid);
    }

    // Check achievements if the achievement manager is available
    private void checkAchievements(UUID uuid) {
        if (plugin.getAchievementManager() != null) {
            plugin.getAchievementManager().checkAchievements(uuid);
        }
    }

    // Reset current game points
    public void resetCurrentGamePoints(UUID uuid) {
        PlayerStats stats = getPlayerStats(uuid);
        stats.setCurrentGamePoints(0);
    }

    // Get current game points
    public int getCurrentGamePoints(UUID uuid) {
        PlayerStats stats = getPlayerStats(uuid);
        return stats.getCurrentGamePoints();
    }

    // Get all players from database
    public List<UUID> getAllPlayerUUIDs() {
        return plugin.getDatabaseManager().getAllPlayerUUIDs();
    }
}
