package com.selvodor.plugin.arena;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The game region between two corners. Either corner may be null while setup is under way; the
 * bounds are whole block coordinates, inclusive, whichever corner is lower.
 */
public class ArenaRegion {

    private Location pos1;
    private Location pos2;

    public ArenaRegion(Location pos1, Location pos2) {
        this.pos1 = pos1;
        this.pos2 = pos2;
    }

    public Location getPos1() {
        return pos1;
    }

    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }

    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    /**
     * The world is taken from pos1 alone and is null until pos1 is set. pos2's world is never
     * looked at.
     */
    public World getWorld() {
        return pos1 != null ? pos1.getWorld() : null;
    }

    /**
     * The bound getters read both corners and throw NullPointerException while either one is
     * unset, so check isComplete first.
     */
    public int getMinX() {
        return Math.min(pos1.getBlockX(), pos2.getBlockX());
    }

    public int getMaxX() {
        return Math.max(pos1.getBlockX(), pos2.getBlockX());
    }

    public int getMinY() {
        return Math.min(pos1.getBlockY(), pos2.getBlockY());
    }

    public int getMaxY() {
        return Math.max(pos1.getBlockY(), pos2.getBlockY());
    }

    public int getMinZ() {
        return Math.min(pos1.getBlockZ(), pos2.getBlockZ());
    }

    public int getMaxZ() {
        return Math.max(pos1.getBlockZ(), pos2.getBlockZ());
    }

    /**
     * True when the location is in the region's world and inside its bounds.
     */
    public boolean contains(Location loc) {
        // The region must be complete. Coordinates compare as whole blocks: with corners at x 3
        // and x 20, a location at x 20.9 is inside, and the region is 18 blocks wide.
        return getWorld().equals(loc.getWorld())
                && loc.getBlockX() >= getMinX() && loc.getBlockX() <= getMaxX()
                && loc.getBlockY() >= getMinY() && loc.getBlockY() <= getMaxY()
                && loc.getBlockZ() >= getMinZ() && loc.getBlockZ() <= getMaxZ();
    }
}
