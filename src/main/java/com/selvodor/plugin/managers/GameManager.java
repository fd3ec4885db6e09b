/*
 * Tracks one running Game per Arena and routes starting, stopping and player departures through
 * that table. startGame registers a game before starting it, stopGame stops it and then
 * unregisters it, and both refresh the arena hologram when a hologram manager exists. playerLeave
 * hands a departing player to the running game, or, when the arena has no game, resets and
 * teleports the player and tells the others itself.
 */
package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Gestor de juegos activos
 */
public class GameManager {

    private final SelvodorPlugin plugin;
    /**
     * Lookups rely on Arena's equals and hashCode; each arena has at most one entry.
     */
    private final Map<Arena, Game> activeGames;

    public GameManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.activeGames = new HashMap<>();
    }

    /**
     * A second start for an arena that already has a game is ignored with only a debug message.
     */
    public void startGame(Arena arena) {
        if (activeGames.containsKey(arena)) {
            plugin.debug("Game already running for arena: " + arena.getName());
            return;
        }

        // The game is stored before start() runs, so isGameRunning and getGame already see it
        // during start.
        Game game = new Game(plugin, arena);
        activeGames.put(arena, game);
        game.start();
        
        if (plugin.getHologramManager() != null) {
            plugin.getHologramManager().updateArenaHologram(arena);
        }
        
        plugin.log("Started game in arena: " + arena.getName());
    }

    /**
     * Stops the game, then removes its entry, so the hologram is refreshed only once the arena no
     * longer counts as running.
     */
    public void stopGame(Arena arena) {
        Game game = activeGames.get(arena);
        if (game != null) {
            game.stop();
            activeGames.remove(arena);
            
            if (plugin.getHologramManager() != null) {
                plugin.getHologramManager().updateArenaHologram(arena);
            }
            
            plugin.log("Stopped game in arena: " + arena.getName());
        }
    }

    public void stopAllGames() {
        // Loops over a copied list, so changes to the map while a game stops do not affect the
        // loop; holograms are not refreshed here.
        for (Game game : new ArrayList<>(activeGames.values())) {
            game.stop();
        }
        activeGames.clear();
        plugin.log("Stopped all active games!");
    }

    public Game getGame(Arena arena) {
        return activeGames.get(arena);
    }

    public boolean isGameRunning(Arena arena) {
        return activeGames.containsKey(arena);
    }

    public Collection<Game> getActiveGames() {
        return activeGames.values();
    }

    /**
     * Universal method to handle player leaving arena
     */
    public void playerLeave(Player player, Arena arena) {
        // With a running game, the game's removePlayer does all the leave handling.
        Game game = activeGames.get(arena);
        if (game != null) {
            game.removePlayer(player);
        } else {
            // If game doesn't exist, reset the player, teleport them out and update tracking
            UUID uuid = player.getUniqueId();
            String playerName = player.getName();
            
            // Player tracking is cleared in the arena, the ArenaManager map and the scoreboard
            // before the player is reset.
            arena.removePlayer(uuid);
            plugin.getArenaManager().setPlayerArena(player, null);
            plugin.getScoreboardManager().removeScoreboard(player);

            // Resets the player to full health, food level 20, no fire ticks and no active potion
            // effects.
            player.getInventory().clear();
            player.setHealth(player.getMaxHealth());
            player.setFoodLevel(20);
            player.setFireTicks(0);
            player.getActivePotionEffects().forEach(effect -> 
                player.removePotionEffect(effect.getType()));
            
            // With no lobby spawn set, the player stays where they are.
            if (arena.getLobbySpawn() != null) {
                player.teleport(arena.getLobbySpawn());
            }
            
            player.sendMessage("\u00a7e\u2713 You left the game!");

            // Counted after removal, so with 3 of 8 players and one leaving the others see
            // "(2/8)".
            int remaining = arena.getPlayerCount();
            String leaveMsg = "\u00a7e" + playerName + " \u00a77has left \u00a77(\u00a7e" + remaining + 
                            "\u00a77/\u00a7e" + arena.getMaxPlayers() + "\u00a77)";
            
            // Only players still online get the message and a refreshed scoreboard.
            for (UUID otherUuid : arena.getPlayers()) {
                Player p = Bukkit.getPlayer(otherUuid);
                if (p != null) {
                    p.sendMessage(leaveMsg);
                    plugin.getScoreboardManager().updateScoreboard(p, arena);
                }
            }
        }
    }

    /**
     * Only drops the entry; unlike stopGame it neither calls stop() nor refreshes the hologram.
     */
    public void removeGame(Arena arena) {
        activeGames.remove(arena);
    }
}
