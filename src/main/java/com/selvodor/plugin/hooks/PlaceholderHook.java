/*
 * Resolves PlaceholderAPI requests for the "selvodor" prefix. onRequest looks up the player's
 * stored stats by UUID and answers the stat keys. Any other key falls through to arenaPlaceholder,
 * which answers arena keys from the online player's current arena.
 */
package com.selvodor.plugin.hooks;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.managers.StatsManager;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for Selvodor
 * Provides placeholders for player stats, game info, etc.
 */
public class PlaceholderHook extends PlaceholderExpansion {

    private final SelvodorPlugin plugin;

    public PlaceholderHook(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "selvodor";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null || params == null) {
            return "";
        }

        UUID uuid = player.getUniqueId();

        // Player stats placeholders
        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(uuid);

        // Keys are lowercased first, so "WinRate" and "winrate" both match; keys not matched here
        // drop out of the switch.
        switch (params.toLowerCase()) {
            case "points":
                return String.valueOf(plugin.getStatsManager().getCurrentGamePoints(uuid));

            case "total_points":
                return String.valueOf(stats.getTotalPoints());

            case "wins":
            case "games_won":
                return String.valueOf(stats.getGamesWon());

            case "games_played":
            case "games":
                return String.valueOf(stats.getGamesPlayed());

            case "microgames_won":
                return String.valueOf(stats.getMicrogamesWon());

            case "winrate":
                // One decimal place plus a literal percent sign, e.g. a win rate of 62.5 becomes
                // "62.5%".
                return String.format("%.1f%%", stats.getWinRate());
        }

        // Arena-related placeholders (requires player to be online)
        return arenaPlaceholder(player, params);
    }

    private String arenaPlaceholder(OfflinePlayer player, String params) {
        // An offline player has no arena, so the arena keys answer "None" or "0" rather than
        // failing.
        Player onlinePlayer = player.isOnline() ? player.getPlayer() : null;
        Arena arena = onlinePlayer != null ? plugin.getArenaManager().getPlayerArena(onlinePlayer) : null;

        switch (params.toLowerCase()) {
            case "arena":
                return arena != null ? arena.getName() : "None";

            case "arena_state":
                return arena != null ? arena.getGameState().name() : "None";

            case "arena_players":
                return arena != null ? String.valueOf(arena.getPlayerCount()) : "0";

            case "arena_max_players":
                return arena != null ? String.valueOf(arena.getMaxPlayers()) : "0";
        }

        // Null tells PlaceholderAPI the key is unknown to this expansion.
        return null;
    }
}
