// Stand-in of the Bukkit API's World: a map of block types (air by default) and a list of entities; no physics.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Keeps block types in a map by position, with air stored as absence, and spawned non-player
 * entities in a list that getEntities prunes of removed ones; createExplosion clears blocks and
 * hurts mobs and this world's online players through damage events that plug-ins can cancel.
 */
public class World {
    private record Pos(int x, int y, int z) {
    }

    private final Server server;
    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private int nextEntityId = 1;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    /**
     * A fixed point, unlike Bukkit, where this returns the world's own spawn setting.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), type);
    }

    /** The next entity id (players take one too). */
    public int nextEntityId() {
        return nextEntityId++;
    }

    /** Entities that are not players, in spawn order; removed ones drop out. */
    public List<Entity> getEntities() {
        // Unlike Bukkit, whose list includes players, players never appear here.
        entities.removeIf(e -> !e.isValid());
        return new ArrayList<>(entities);
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        Entity e;
        switch (type) {
            case ARROW -> e = new Arrow(loc);
            case SNOWBALL -> e = new Snowball(loc);
            case FIREWORK -> e = new Firework(loc);
            case FALLING_BLOCK -> e = new FallingBlock(loc, Material.STONE);
            default -> e = new LivingEntity(loc, type);
        }
        entities.add(e);
        return e;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location loc, Class<T> clazz) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == clazz) return (T) spawnEntity(loc, type);
        }
        throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName());
    }

    public FallingBlock spawnFallingBlock(Location loc, Material material, byte data) {
        FallingBlock block = new FallingBlock(loc, material);
        entities.add(block);
        return block;
    }

    /**
     * Does nothing, where Bukkit shows the effect to nearby players.
     */
    public void playEffect(Location loc, Effect effect, Object data) {
    }

    public boolean createExplosion(Location loc, float power) {
        return createExplosion(loc, power, false, true);
    }

    /**
     * Blocks whose centre lies within power of loc become air; living entities and players within
     * 2 * power take damage falling off with distance, through an EntityDamageEvent as a host would.
     */
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
        int r = (int) Math.ceil(power);
        for (int x = loc.getBlockX() - r; breakBlocks && x <= loc.getBlockX() + r; x++) {
            for (int y = loc.getBlockY() - r; y <= loc.getBlockY() + r; y++) {
                for (int z = loc.getBlockZ() - r; z <= loc.getBlockZ() + r; z++) {
                    if (new Location(this, x + 0.5, y + 0.5, z + 0.5).distance(loc) <= power) setTypeAt(x, y, z, Material.AIR);
                }
            }
        }
        List<LivingEntity> hurt = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (e instanceof LivingEntity) hurt.add((LivingEntity) e);
        }
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) hurt.add(p);
        }
        for (LivingEntity e : hurt) {
            double d = e.getLocation().distance(loc);
            if (d > 2 * power) continue;
            double impact = 1 - d / (2 * power);
            EntityDamageEvent event = new EntityDamageEvent(e, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION,
                    (impact * impact + impact) / 2 * 7 * 2 * power + 1);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) e.applyDamage(event.getFinalDamage());
        }
        return true;
    }
}
