/*
 * Tracks which achievements each player holds in an in-memory map keyed by UUID.
 * loadPlayerAchievements fills the map from the database. checkAchievements tests each unearned
 * achievement against the player's stats, saves new ones through the database manager and notifies
 * the player if online. A player's set must be loaded before checking, because an unloaded player
 * counts as holding nothing. Menu progress is a percentage per achievement, derived from the same
 * stats.
 */
package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.utils.Compat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class AchievementManager {

    private final SelvodorPlugin plugin;
    /**
     * Only players with a loaded or awarded set have an entry; reads fall back to an empty set
     * without inserting one.
     */
    private final Map<UUID, Set<Achievement>> playerAchievements;

    public AchievementManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.playerAchievements = new HashMap<>();
    }

    public void checkAchievements(UUID uuid) {
        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(uuid);
        Player player = Bukkit.getPlayer(uuid);

        // One pass can award several achievements. For example, total points rising from 90 to 520
        // grants POINTS_100 and POINTS_500 together, each with its own notification.
        for (Achievement achievement : Achievement.values()) {
            // Skipping held achievements means each is saved and announced once per loaded set.
            // Without a prior load, stored achievements look unearned and would be awarded and
            // saved again.
            if (hasAchievement(uuid, achievement)) {
                continue;
            }

            if (meetsRequirement(stats, achievement)) {
                awardAchievement(uuid, achievement);

                if (player != null && player.isOnline()) {
                    notifyPlayer(player, achievement);
                }
            }
        }
    }

    public boolean hasAchievement(UUID uuid, Achievement achievement) {
        return playerAchievements.getOrDefault(uuid, new HashSet<>()).contains(achievement);
    }

    public Set<Achievement> getAchievements(UUID uuid) {
        // Returns a copy, so callers cannot change the stored set.
        return new HashSet<>(playerAchievements.getOrDefault(uuid, new HashSet<>()));
    }

    private void awardAchievement(UUID uuid, Achievement achievement) {
        playerAchievements.computeIfAbsent(uuid, k -> new HashSet<>()).add(achievement);
        plugin.getDatabaseManager().savePlayerAchievement(uuid, achievement);
    }

    private boolean meetsRequirement(StatsManager.PlayerStats stats, Achievement achievement) {
        switch (achievement.getType()) {
            case GAMES_PLAYED:
                return stats.getGamesPlayed() >= achievement.getRequirement();
            case GAMES_WON:
                return stats.getGamesWon() >= achievement.getRequirement();
            case POINTS:
                return stats.getTotalPoints() >= achievement.getRequirement();
            case MICROGAMES_WON:
                return stats.getMicrogamesWon() >= achievement.getRequirement();
            case WIN_RATE:
                // Win-rate achievements need at least 20 games played as well as the rate
                // threshold.
                return stats.getGamesPlayed() >= 20 && stats.getWinRate() >= achievement.getRequirement();
            default:
                return false;
        }
    }

    private void notifyPlayer(Player player, Achievement achievement) {
        // Title via reflection
        try {
            // sendTitle with fade timings
            Method sendTitle = Player.class.getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
            String title = ChatColor.GOLD + "" + ChatColor.BOLD + "ACHIEVEMENT UNLOCKED!";
            String subtitle = ChatColor.YELLOW + achievement.getName();
            sendTitle.invoke(player, title, subtitle, 10, 70, 20);
        } catch (Exception e) {
            // Fallback: two-argument sendTitle
            try {
                // Used if the first lookup or call fails. If this also fails the title is skipped,
                // and the chat message below is still sent.
                player.getClass().getMethod("sendTitle", String.class, String.class)
                        .invoke(player,
                                ChatColor.GOLD + "" + ChatColor.BOLD + "ACHIEVEMENT UNLOCKED!",
                                ChatColor.YELLOW + achievement.getName());
            } catch (Exception ignored) {}
        }

        // Chat message
        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD +
                "\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "    ★ ACHIEVEMENT UNLOCKED! ★");
        player.sendMessage("");
        player.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD + "       " + achievement.getName());
        player.sendMessage(ChatColor.GRAY + "" + ChatColor.ITALIC + "       " + achievement.getDescription());
        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD +
                "\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
        player.sendMessage("");

        // Sounds - compatible naming
        Compat.sound(player, "LEVEL_UP", 1, 1);
        Compat.sound(player, "FIREWORK_BLAST", 0.5f, 1.2f);
    }

    public void loadPlayerAchievements(UUID uuid) {
        Set<Achievement> achievements = plugin.getDatabaseManager().loadPlayerAchievements(uuid);
        // Replaces any set already held for this UUID instead of merging with it.
        playerAchievements.put(uuid, achievements);
    }

    public Map<Achievement, Double> getAchievementProgress(UUID uuid) {
        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(uuid);
        Map<Achievement, Double> progress = new HashMap<>();

        for (Achievement achievement : Achievement.values()) {
            if (hasAchievement(uuid, achievement)) {
                progress.put(achievement, 100.0);
            } else {
                double current = getCurrentValue(stats, achievement);
                double required = achievement.getRequirement();
                // For example, GAMES_50 with 20 games played gives 20/50*100 = 40.0, and values
                // are capped at 100. WIN_RATE progress uses the rate alone, without the 20-game
                // minimum.
                progress.put(achievement, Math.min(100, (current / required) * 100));
            }
        }

        return progress;
    }

    private double getCurrentValue(StatsManager.PlayerStats stats, Achievement achievement) {
        switch (achievement.getType()) {
            case GAMES_PLAYED:
                return stats.getGamesPlayed();
            case GAMES_WON:
                return stats.getGamesWon();
            case POINTS:
                return stats.getTotalPoints();
            case MICROGAMES_WON:
                return stats.getMicrogamesWon();
            case WIN_RATE:
                return stats.getWinRate();
            default:
                return 0;
        }
    }

    /**
     * Counts held achievements; a player with no entry gets 0.
     */
    public int getAchievementCount(UUID uuid) {
        return playerAchievements.getOrDefault(uuid, new HashSet<>()).size();
    }

    public int getTotalAchievements() {
        // Equals 21, the number of enum constants.
        return Achievement.values().length;
    }
}
