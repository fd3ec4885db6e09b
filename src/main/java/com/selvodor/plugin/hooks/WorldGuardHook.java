package com.selvodor.plugin.hooks;

import com.selvodor.plugin.SelvodorPlugin;

import java.lang.reflect.Array;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * WorldGuard hook with reflection for version compatibility
 * Supports WorldGuard 6.x and 7.x+ without requiring the library at compile time
 */
public class WorldGuardHook {

    private final SelvodorPlugin plugin;
    private boolean enabled;
    private boolean isVersion7;
    /**
     * Held as Object so this class loads without WorldGuard on the classpath. Only the 6.x path
     * uses it as the call target.
     */
    private Object worldGuardPlugin; // The loaded WorldGuard plugin instance

    public WorldGuardHook(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.enabled = false;
        // Until initialize() returns true, every check returns true.
        this.isVersion7 = false;
    }

    /**
     * Initialize WorldGuard with version detection
     * @return true if successfully initialized
     */
    public boolean initialize() {
        try {
            // Check if WorldGuard plugin is loaded
            worldGuardPlugin = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
            // Only presence is checked. A plugin that is present but disabled still passes.
            if (worldGuardPlugin == null) {
                plugin.debug("WorldGuard plugin not found");
                return false;
            }

            // Try to detect version by checking for version 7 specific classes
            try {
                // WorldGuard 7.x has com.sk89q.worldguard.WorldGuard (no 'bukkit' folder!)
                Class.forName("com.sk89q.worldguard.WorldGuard");
                // 7.x must be probed first. Its check path also loads
                // com.sk89q.worldguard.bukkit.WorldGuardPlugin, so testing that class first would
                // classify 7.x as 6.x.
                this.isVersion7 = true;
                this.enabled = true;

                plugin.log("WorldGuard 7.x+ detected! Using reflection mode.");
                return true;

            } catch (ClassNotFoundException e7) {
                // Try WorldGuard 6.x - has com.sk89q.worldguard.bukkit.WorldGuardPlugin
                try {
                    Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
                    this.isVersion7 = false;
                    this.enabled = true;

                    plugin.log("WorldGuard 6.x detected! Using reflection mode.");
                    return true;

                } catch (ClassNotFoundException e6) {
                    // enabled stays false here, so every check allows.
                    plugin.log("Failed to detect WorldGuard version");
                    return false;
                }
            }

        } catch (Exception e) {
            plugin.log("Failed to initialize WorldGuard: " + e.getMessage());
            this.enabled = false;
            return false;
        }
    }

    /**
     * Check if a player can build at a location
     * @param player The player to check
     * @param location The location to check
     * @return true if the player can build, false otherwise
     */
    public boolean canBuild(Player player, Location location) {
        // The flag name must match a static field on DefaultFlag (6.x) or Flags (7.x). An unknown
        // name fails inside checkFlag, which then returns true.
        if (!enabled) return true;

        try {
            if (isVersion7) {
                // checkFlagV6 and checkFlagV7 catch their own exceptions and return true, so this
                // outer catch sees little, and both paths agree on allowing.
                return checkFlagV7(player, location, "BUILD");
            } else {
                return checkFlagV6(player, location, "BUILD");
            }
        } catch (Exception e) {
            plugin.debug("Error checking build permission: " + e.getMessage());
            return true; // Fail open
        }
    }

    /**
     * Check if PvP is allowed at a location
     * @param location The location to check
     * @return true if PvP is allowed, false otherwise
     */
    public boolean isPvPAllowed(Location location) {
        if (!enabled) return true;

        try {
            if (isVersion7) {
                // No player is passed, so only the region state counts, and only an explicit DENY
                // blocks PvP.
                return checkFlagV7(null, location, "PVP");
            } else {
                return checkFlagV6(null, location, "PVP");
            }
        } catch (Exception e) {
            plugin.debug("Error checking PvP permission: " + e.getMessage());
            return true; // Fail open
        }
    }

    /**
     * Check if block breaking is allowed at a location
     * @param player The player to check
     * @param location The location to check
     * @return true if breaking is allowed, false otherwise
     */
    public boolean canBreakBlock(Player player, Location location) {
        if (!enabled) return true;

        try {
            if (isVersion7) {
                return checkFlagV7(player, location, "BLOCK_BREAK");
            } else {
                return checkFlagV6(player, location, "BLOCK_BREAK");
            }
        } catch (Exception e) {
            plugin.debug("Error checking block break permission: " + e.getMessage());
            return true; // Fail open
        }
    }

    /**
     * Check if block placing is allowed at a location
     * @param player The player to check
     * @param location The location to check
     * @return true if placing is allowed, false otherwise
     */
    public boolean canPlaceBlock(Player player, Location location) {
        if (!enabled) return true;

        try {
            if (isVersion7) {
                return checkFlagV7(player, location, "BLOCK_PLACE");
            } else {
                return checkFlagV6(player, location, "BLOCK_PLACE");
            }
        } catch (Exception e) {
            plugin.debug("Error checking block place permission: " + e.getMessage());
            return true; // Fail open
        }
    }

    /**
     * Check flag using WorldGuard 6.x API via reflection
     */
    private boolean checkFlagV6(Player player, Location location, String flagName) {
        // Every class, method and field is resolved again on each call. Nothing is cached between
        // checks.
        try {
            // worldGuardPlugin.getRegionManager(world)
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            Object regionManager = wgClass.getMethod("getRegionManager", World.class)
                .invoke(worldGuardPlugin, location.getWorld());

            // A world with no region manager has no regions to deny anything, so the action is
            // allowed.
            if (regionManager == null) return true;

            // Vector vec = new Vector(x, y, z), WorldEdit's vector in 6.x
            Class<?> vectorClass = Class.forName("com.sk89q.worldedit.Vector");
            // 6.x regions are queried with a WorldEdit Vector built from the raw double
            // coordinates, not block coordinates.
            Object vector = vectorClass.getConstructor(double.class, double.class, double.class)
                .newInstance(location.getX(), location.getY(), location.getZ());

            // regionManager.getApplicableRegions(vec)
            Object regionSet = regionManager.getClass().getMethod("getApplicableRegions", vectorClass)
                .invoke(regionManager, vector);

            // DefaultFlag.BUILD, DefaultFlag.PVP, etc.
            Class<?> defaultFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.DefaultFlag");
            Object flag = defaultFlagClass.getField(flagName).get(null);
            // flags.getClass() is StateFlag[], which is the exact parameter type getMethod must
            // match for the varargs query.
            Object flags = flagArray(flag);

            // If player is provided, check state for that player
            if (player != null) {
                // LocalPlayer lp = worldGuardPlugin.wrapPlayer(player)
                Object wrappedPlayer = wgClass.getMethod("wrapPlayer", Player.class).invoke(worldGuardPlugin, player);

                // return regionSet.testState(localPlayer, flag)
                Object result = regionSet.getClass()
                    .getMethod("testState", Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable"),
                              flags.getClass())
                    .invoke(regionSet, wrappedPlayer, flags);

                // testState returns a primitive boolean, which invoke hands back boxed as Boolean.
                return (Boolean) result;
            } else {
                // No player, just check region state
                // StateFlag.State state = regionSet.queryState(null, flag)
                Object state = regionSet.getClass()
                    .getMethod("queryState", Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable"),
                              flags.getClass())
                    .invoke(regionSet, null, flags);

                // A null state means no region sets the flag. That counts as allowed, the same as
                // ALLOW.
                if (state == null) return true;

                // state != StateFlag.State.DENY
                Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag$State");
                Object denyState = stateFlagClass.getField("DENY").get(null);

                // Only DENY returns false.
                return !state.equals(denyState);
            }

        } catch (Exception e) {
            plugin.debug("WG6 check error: " + e.getMessage());
            // Any reflection failure, such as an unknown flag name or a changed signature, allows
            // the action.
            return true;
        }
    }

    /**
     * Check flag using WorldGuard 7.x+ API via reflection
     */
    private boolean checkFlagV7(Player player, Location location, String flagName) {
        try {
            // WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            // Each call walks getInstance, getPlatform and getRegionContainer, then builds a new
            // query.
            Object wgInstance = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wgInstance.getClass().getMethod("getPlatform").invoke(wgInstance);
            Object regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = regionContainer.getClass().getMethod("createQuery").invoke(regionContainer);

            // BukkitAdapter.adapt(location)
            Class<?> adapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            // The query takes WorldEdit's Location type, so the Bukkit Location is adapted first.
            Object loc = adapterClass.getMethod("adapt", Location.class).invoke(null, location);

            // Flags.BUILD, Flags.PVP, etc.
            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            Object flag = flagsClass.getField(flagName).get(null);
            Object flags = flagArray(flag);

            // If player is provided, check state for that player
            if (player != null) {
                // WorldGuardPlugin.inst().wrapPlayer(player)
                Class<?> wgpClass = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
                // 7.x reaches the plugin through the static inst() rather than the stored
                // worldGuardPlugin.
                Object wgpInstance = wgpClass.getMethod("inst").invoke(null);
                Object wrappedPlayer = wgpClass.getMethod("wrapPlayer", Player.class).invoke(wgpInstance, player);

                // query.testState(loc, localPlayer, flag)
                Object result = query.getClass()
                    .getMethod("testState",
                              Class.forName("com.sk89q.worldedit.util.Location"),
                              Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable"),
                              flags.getClass())
                    .invoke(query, loc, wrappedPlayer, flags);

                return (Boolean) result;
            } else {
                // No player, just check region state
                // StateFlag.State state = query.queryState(loc, null, flag)
                Object state = query.getClass()
                    .getMethod("queryState",
                              Class.forName("com.sk89q.worldedit.util.Location"),
                              Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable"),
                              flags.getClass())
                    .invoke(query, loc, null, flags);

                // The same rule as the 6.x path applies: no state set means allowed.
                if (state == null) return true;

                // state != StateFlag.State.DENY
                Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag$State");
                Object denyState = stateFlagClass.getField("DENY").get(null);

                return !state.equals(denyState);
            }

        } catch (Exception e) {
            plugin.debug("WG7 check error: " + e.getMessage());
            return true;
        }
    }

    /**
     * The state queries take their flags as varargs, a StateFlag[], so the flag goes in an array
     * of one.
     */
    private static Object flagArray(Object flag) throws ClassNotFoundException {
        // The element type must be StateFlag exactly. An Object[] would not match the StateFlag...
        // parameter in getMethod.
        Object flags = Array.newInstance(Class.forName("com.sk89q.worldguard.protection.flags.StateFlag"), 1);
        Array.set(flags, 0, flag);
        return flags;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
