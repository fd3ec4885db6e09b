package com.selvodor.plugin.hooks;

import com.selvodor.plugin.SelvodorPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Hook for CyberLevels integration
 * Handles XP rewards for minigame wins
 */
public class CyberLevelsHook {

    private final SelvodorPlugin plugin;
    private boolean enabled = false;
    private Plugin cyberLevels;

    public CyberLevelsHook(SelvodorPlugin plugin) {
        this.plugin = plugin;
        initialize();
    }

    private void initialize() {
        // Looked up once, at construction. If CyberLevels loads or enables later, this hook stays
        // disabled for the life of the object.
        cyberLevels = Bukkit.getPluginManager().getPlugin("CyberLevels");
        if (cyberLevels != null && cyberLevels.isEnabled()) {
            enabled = true;
            plugin.log("CyberLevels integration enabled!");
        }
    }

    /**
     * Give the given amount of XP to a player via the CyberLevels console command
     */
    public void giveExperience(Player player, int amount) {
        if (!enabled) return;

        try {
            // Runs as the console, so the player needs no permission for the command. For example,
            // amount 100 sends "cyberlevels addxp <name> 100".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                "cyberlevels addxp " + player.getName() + " " + amount);
        } catch (Exception e) {
            plugin.debug("Failed to give CyberLevels XP to " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Give XP for game win (configurable)
     */
    public void giveGameWinExperience(Player player) {
        if (!enabled) return;

        int xp = plugin.getConfig().getInt("cyberlevels.game-win-xp", 100);
        giveExperience(player, xp);
    }

    /**
     * Give XP for microgame win (configurable)
     */
    public void giveMicrogameWinExperience(Player player) {
        if (!enabled) return;

        // Falls back to 10 when the key is absent. The win reward above falls back to 100.
        int xp = plugin.getConfig().getInt("cyberlevels.microgame-win-xp", 10);
        giveExperience(player, xp);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
