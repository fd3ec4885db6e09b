package com.selvodor.plugin.listeners;

import com.selvodor.plugin.SelvodorPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * On join, makes sure a stored record exists and then loads stats and achievements into memory.
 */
public class PlayerJoinListener implements Listener {

    private final SelvodorPlugin plugin;

    public PlayerJoinListener(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Create player data
        plugin.getDatabaseManager().createPlayerData(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName());

        // Load stats and achievements
        plugin.getStatsManager().getPlayerStats(event.getPlayer().getUniqueId());
        plugin.getAchievementManager().loadPlayerAchievements(event.getPlayer().getUniqueId());

        // Admins see the update notice; the array is empty when there is no update
        if (event.getPlayer().hasPermission("selvodor.admin")) {
            event.getPlayer().sendMessage(plugin.getUpdateChecker().getUpdateMessage());
        }
    }
}
