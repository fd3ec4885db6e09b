package com.selvodor.plugin.utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Turns a location into one "world,x,y,z,yaw,pitch" string for arenas.yml and back.
 */
public class LocationSerializer {

    public static String serialize(Location loc) {
        // Example: world,10.5,64.0,-3.0,90.0,0.0. A world name containing a comma gives seven
        // parts, which deserialize rejects.
        return loc.getWorld().getName() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ()
                + "," + loc.getYaw() + "," + loc.getPitch();
    }

    /**
     * Gives null for a malformed string or a world that is not loaded.
     */
    public static Location deserialize(String str) {
        // split drops trailing empty parts, so a string ending in a comma also fails the count.
        String[] parts = str.split(",");
        if (parts.length != 6) {
            return null;
        }
        // The world must already be loaded when this runs.
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
