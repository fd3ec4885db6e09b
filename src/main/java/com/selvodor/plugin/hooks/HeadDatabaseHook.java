package com.selvodor.plugin.hooks;

import com.selvodor.plugin.SelvodorPlugin;

import me.arcaniax.hdb.api.HeadDatabaseAPI;

import org.bukkit.inventory.ItemStack;

/**
 * Hook for HeadDatabase API integration
 * Provides access to custom player heads by ID
 */
public class HeadDatabaseHook {

    private final SelvodorPlugin plugin;
    private HeadDatabaseAPI api;
    private boolean enabled;

    public HeadDatabaseHook(SelvodorPlugin plugin) {
        this.plugin = plugin;
        // Until initialize() succeeds, getHead returns null for every ID.
        this.enabled = false;
    }

    /**
     * Initialize HeadDatabase API
     * @return true if successfully initialized
     */
    public boolean initialize() {
        try {
            // Get HeadDatabase API instance
            api = new HeadDatabaseAPI();
            enabled = true;
            plugin.log("HeadDatabase API initialized successfully!");
            return true;
        } catch (Exception e) {
            plugin.log("Failed to initialize HeadDatabase API: " + e.getMessage());
            enabled = false;
            return false;
        }
    }

    /**
     * Get a player head by HeadDatabase ID
     * @param headId The HeadDatabase head ID
     * @return ItemStack with the head, or null if not found
     */
    public ItemStack getHead(String headId) {
        // Null is returned for both a disabled hook and an unknown ID, so callers cannot tell the
        // two apart.
        if (!enabled || api == null) {
            return null;
        }

        try {
            // Any exception from the lookup is logged at debug level only and turned into null.
            return api.getItemHead(headId);
        } catch (Exception e) {
            plugin.debug("Failed to get head from HeadDatabase: " + headId);
            return null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
