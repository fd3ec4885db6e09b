package com.selvodor.plugin.hooks;

import com.selvodor.plugin.SelvodorPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * WorldEdit hook with reflection, so WorldEdit is not needed at compile time.
 * Reads a player's selection the way WorldEdit 7.x exposes it.
 */
public class WorldEditHook {

    private final SelvodorPlugin plugin;
    private boolean enabled;
    /**
     * Held as Object so that no WorldEdit type appears in this class's fields or signatures.
     */
    private Object worldEditPlugin; // The loaded WorldEdit plugin instance

    public WorldEditHook(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.enabled = false;
        initialize();
    }

    private void initialize() {
        // getPlugin gives null when WorldEdit is not installed. The hook then stays disabled and
        // getSelection gives null.
        worldEditPlugin = plugin.getServer().getPluginManager().getPlugin("WorldEdit");
        if (worldEditPlugin == null) {
            plugin.debug("WorldEdit plugin not found");
            return;
        }
        enabled = true;
        plugin.log("WorldEdit integration enabled!");
    }

    /**
     * The player's selection as its minimum and maximum corners, or null when there is none.
     */
    public Location[] getSelection(Player player) {
        if (!enabled) return null;

        // Every class and method is looked up by name. If WorldEdit renames one, the lookup throws
        // and the catch below gives null.
        try {
            // worldEditPlugin.getSession(player) -> LocalSession
            Object session = Class.forName("com.sk89q.worldedit.bukkit.WorldEditPlugin")
                .getMethod("getSession", Player.class).invoke(worldEditPlugin, player);
            Class<?> sessionClass = Class.forName("com.sk89q.worldedit.LocalSession");
            Class<?> weWorldClass = Class.forName("com.sk89q.worldedit.world.World");

            // session.getSelection(session.getSelectionWorld()) throws IncompleteRegionException
            // while a corner is missing
            Object weWorld = sessionClass.getMethod("getSelectionWorld").invoke(session);
            // No selection world means the player has not selected anything yet.
            if (weWorld == null) return null;
            Object region = sessionClass.getMethod("getSelection", weWorldClass).invoke(session, weWorld);

            // The WorldEdit world is matched to a loaded Bukkit world by name. If no loaded world
            // has that name, the result is null.
            World world = Bukkit.getWorld((String) weWorldClass.getMethod("getName").invoke(weWorld));
            if (world == null) return null;

            Class<?> regionClass = Class.forName("com.sk89q.worldedit.regions.Region");
            Object min = regionClass.getMethod("getMinimumPoint").invoke(region);
            Object max = regionClass.getMethod("getMaximumPoint").invoke(region);
            // These are the region's minimum and maximum points, so the first element is the lower
            // one on every axis.
            return new Location[] { toLocation(world, min), toLocation(world, max) };
        } catch (Exception e) {
            // A reflective call wraps the real failure (e.g. IncompleteRegionException) as its cause
            plugin.debug("No WorldEdit selection: " + (e.getCause() != null ? e.getCause() : e));
            return null;
        }
    }

    // BlockVector3 -> Location
    private Location toLocation(World world, Object vector) throws Exception {
        Class<?> vectorClass = Class.forName("com.sk89q.worldedit.math.BlockVector3");
        // invoke boxes the int result, hence the Integer cast.
        int x = (Integer) vectorClass.getMethod("getBlockX").invoke(vector);
        int y = (Integer) vectorClass.getMethod("getBlockY").invoke(vector);
        int z = (Integer) vectorClass.getMethod("getBlockZ").invoke(vector);
        return new Location(world, x, y, z);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
