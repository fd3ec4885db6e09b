// Stand-in of the Bukkit API's Entity: id, type, location and velocity held in memory; nothing moves it but calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Takes its id from the world's counter and copies location and velocity both in and out, so
 * changes to objects passed or returned never reach it; remove only sets a flag, which
 * World.getEntities uses to prune its list.
 */
public class Entity {
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private int fireTicks;

    public Entity(Location location, EntityType type) {
        this(location, type, UUID.randomUUID());
    }

    protected Entity(Location location, EntityType type, UUID uuid) {
        this.id = location.getWorld().nextEntityId();
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() {
        return id;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Sets the location: no event, nothing printed. */
    public void moveTo(Location loc) {
        location = loc.clone();
    }

    public boolean teleport(Location loc) {
        moveTo(loc);
        return true;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /** Standing at a whole height on a block that is not air. */
    public boolean isOnGround() {
        double y = location.getY();
        return y == Math.floor(y)
                && getWorld().getBlockAt(location.getBlockX(), (int) y - 1, location.getBlockZ()).getType() != Material.AIR;
    }

    public void remove() {
        removed = true;
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }
}
