/*
 * Drops falling anvils onto the arena region in waves and makes any alive player struck by one of
 * its own anvils a loser; when the round ends, every alive player who was not hit becomes a
 * winner. tick drives the round: it counts ticks, spawns a wave every burstInterval ticks, removes
 * anvils that expired or landed, and every tenth tick sweeps anvil blocks from a padded box around
 * the region. The anvils map holds each falling entity with the tick at which it expires, and
 * onAnvilHit reacts only to entities in that map. end cancels the task, awards winners, removes
 * remaining anvils and blocks, and unregisters the listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

public class DodgeAnvilsGame extends Microgame implements Listener {

    /**
     * Anvils spawn between 46 and 52 blocks above the region's floor.
     */
    private static final int SPAWN_Y_MIN = 46;
    private static final int SPAWN_Y_MAX = 52;

    /**
     * Each live anvil mapped to the tickCounter value at which it expires; the map size is what
     * spawnWave compares against maxAlive.
     */
    private final Map<FallingBlock, Integer> anvils = new LinkedHashMap<>();
    /**
     * Players already hit, so a repeat hit does not call addLoser again and end leaves them out
     * when awarding winners.
     */
    private final Set<UUID> hitPlayers = new HashSet<>();
    private final int burstInterval;
    private final int anvilsPerBurst;
    private final int centerAnvilsPerBurst;
    private final int cornerAnvilsPerBurst;
    private final int maxLifetime;
    private final int maxAlive;
    /**
     * Advanced only by tick and used both for wave timing and for anvil expiry.
     */
    private int tickCounter;

    public DodgeAnvilsGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.burstInterval = plugin.getConfigManager().getDodgeAnvilsBurstInterval();
        this.anvilsPerBurst = plugin.getConfigManager().getDodgeAnvilsPerBurst();
        this.centerAnvilsPerBurst = plugin.getConfigManager().getDodgeAnvilsCenterPerBurst();
        this.cornerAnvilsPerBurst = plugin.getConfigManager().getDodgeAnvilsCornerPerBurst();
        this.maxLifetime = plugin.getConfigManager().getDodgeAnvilsMaxLifetime();
        this.maxAlive = plugin.getConfigManager().getDodgeAnvilsMaxAlive();
    }

    @Override
    public String getName() {
        return "dodge_anvils";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null;
    }

    @Override
    public void start() {
        teleportPlayers();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        broadcast("§c§lDODGE THE ANVILS!");
        broadcast("§7Don't let the anvils hit you!");

        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls();
        tickCounter++;

        // With burstInterval 20, waves spawn at ticks 20, 40, 60 and so on.
        if (tickCounter % burstInterval == 0) {
            spawnWave();
        }

        // Runs every tick, so a landed anvil is removed on the tick it touches down.
        despawnAnvils();

        // The block sweep scans the whole padded box, so it runs only every tenth tick.
        if (tickCounter % 10 == 0) {
            cleanupAnvilBlocks();
        }
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        for (UUID uuid : game.getAlivePlayers()) {
            // The winners check keeps a player who already won from being added twice.
            if (!hitPlayers.contains(uuid) && !winners.contains(uuid)) {
                addWinner(uuid);
            }
        }

        // Anvils still in the air are removed so none land after the round.
        for (FallingBlock anvil : anvils.keySet()) {
            if (anvil != null && !anvil.isDead()) {
                anvil.remove();
            }
        }
        anvils.clear();

        // A final sweep catches blocks placed since the last tenth-tick sweep.
        cleanupAnvilBlocks();

        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    private void spawnWave() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) {
            return;
        }
        // maxAlive is also checked in each loop, so a wave stops partway once the map reaches the
        // cap.
        if (anvils.size() >= maxAlive) {
            return;
        }

        World world = region.getWorld();
        if (world == null) {
            return;
        }

        // Spawn bounds are inset one block from the region edges; if that leaves no width, as with
        // minX 0 and maxX 2 giving 1 and 1, the full bounds are used instead.
        double minX = region.getMinX() + 1;
        double maxX = region.getMaxX() - 1;
        double minZ = region.getMinZ() + 1;
        double maxZ = region.getMaxZ() - 1;

        if (maxX <= minX || maxZ <= minZ) {
            minX = region.getMinX();
            maxX = region.getMaxX();
            minZ = region.getMinZ();
            maxZ = region.getMaxZ();
        }

        double centerX = (minX + maxX) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;
        // Central anvils spread 20% of the span each side of the middle; a span of 30 gives centre
        // ±6.
        double halfSpanX = (maxX - minX) * 0.2;
        double halfSpanZ = (maxZ - minZ) * 0.2;

        ThreadLocalRandom random = ThreadLocalRandom.current();

        double[][] corners = {
            {minX, minZ},
            {maxX, minZ},
            {minX, maxZ},
            {maxX, maxZ}
        };

        // Groups spawn in order corners, centre, random, so when the cap is reached the later
        // groups are the ones cut short.
        for (double[] corner : corners) {
            for (int i = 0; i < cornerAnvilsPerBurst && anvils.size() < maxAlive; i++) {
                // Each corner anvil is moved inward by 0 to under 3 blocks: added at the min edge,
                // subtracted at the max edge. For corner (20, 0), sx falls in (17, 20] and sz in
                // [0, 3).
                double sx = corner[0] + (corner[0] == minX ? 1 : -1) * (random.nextDouble() * 3.0);
                double sz = corner[1] + (corner[1] == minZ ? 1 : -1) * (random.nextDouble() * 3.0);
                spawnAnvil(world, sx, sz, random);
            }
        }

        for (int i = 0; i < centerAnvilsPerBurst && anvils.size() < maxAlive; i++) {
            double sx = centerX + (random.nextDouble() * 2.0 - 1.0) * halfSpanX;
            double sz = centerZ + (random.nextDouble() * 2.0 - 1.0) * halfSpanZ;
            spawnAnvil(world, sx, sz, random);
        }

        for (int i = 0; i < anvilsPerBurst && anvils.size() < maxAlive; i++) {
            // Spread uniformly over the whole inset rectangle.
            double sx = minX + random.nextDouble() * (maxX - minX);
            double sz = minZ + random.nextDouble() * (maxZ - minZ);
            spawnAnvil(world, sx, sz, random);
        }
    }

    private void spawnAnvil(World world, double spawnX, double spawnZ, ThreadLocalRandom random) {
        // Only called from spawnWave after the region was found complete. nextInt(7) gives 0 to 6,
        // so with a floor at y 64 the anvil starts between y 110 and 116.
        double spawnY = arena.getGameRegion().getMinY() + SPAWN_Y_MIN + random.nextInt(SPAWN_Y_MAX - SPAWN_Y_MIN + 1);
        Location spawnLoc = new Location(world, spawnX, spawnY, spawnZ);

        @SuppressWarnings("deprecation")
        FallingBlock anvil = world.spawnFallingBlock(spawnLoc, getMaterial("ANVIL"), (byte) 0);
        // No anvil item drops if the entity breaks, and entity damage is enabled so a hit reaches
        // onAnvilHit.
        anvil.setDropItem(false);
        anvil.setHurtEntities(true);
        // The anvil starts falling at a random speed between 1.5 and 3.0 blocks a tick.
        double vy = 1.5 + random.nextDouble() * 1.5;
        anvil.setVelocity(new Vector(0, -vy, 0));

        // With tickCounter 100 and maxLifetime 60, despawnAnvils removes this anvil at tick 160 at
        // the latest.
        anvils.put(anvil, tickCounter + maxLifetime);
    }

    private void despawnAnvils() {
        // Entries are removed through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<FallingBlock, Integer>> it = anvils.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<FallingBlock, Integer> entry = it.next();
            FallingBlock anvil = entry.getKey();

            if (anvil == null || !anvil.isValid() || anvil.isDead()) {
                it.remove();
                continue;
            }

            boolean expired = tickCounter >= entry.getValue();
            Location loc = anvil.getLocation();
            // The block just under the anvil's position is what it would rest on.
            Block below = loc.clone().subtract(0, 0.1, 0).getBlock();
            // An anvil counts as landed when it is on the ground, at or below the region floor, or
            // resting on any solid block, so it still falls onto the players standing on the floor.
            // Removing it then keeps it from becoming a placed block.
            boolean onGround = anvil.isOnGround()
                || loc.getY() <= arena.getGameRegion().getMinY()
                || below.getType() != Material.AIR;

            if (expired || onGround) {
                anvil.remove();
                it.remove();
            }
        }
    }

    /** Clear anvil blocks left on the ground during the round so the arena stays clean. */
    private void cleanupAnvilBlocks() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) {
            return;
        }
        World world = region.getWorld();
        if (world == null) {
            return;
        }

        // The box extends two blocks past the region sideways and below and five above, catching
        // anvils that land just outside it.
        int minX = region.getMinX() - 2;
        int maxX = region.getMaxX() + 2;
        int minY = region.getMinY() - 2;
        int maxY = region.getMaxY() + 5;
        int minZ = region.getMinZ() - 2;
        int maxZ = region.getMaxZ() + 2;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // A name match also catches the damaged anvil variants, not only the plain
                    // anvil.
                    if (block.getType().name().contains("ANVIL")) {
                        block.setType(Material.AIR);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onAnvilHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        // Only falling blocks count, and the map check below narrows that to anvils this round
        // spawned.
        if (!(event.getDamager() instanceof FallingBlock)) {
            return;
        }

        Player player = (Player) event.getEntity();
        FallingBlock anvil = (FallingBlock) event.getDamager();

        if (!anvils.containsKey(anvil)) {
            return;
        }

        // For a player who is not alive in the game this returns before the event is cancelled, so
        // the damage goes through.
        if (!game.getAlivePlayers().contains(player.getUniqueId())) {
            return;
        }

        // Only the first hit costs the player the round.
        if (!hitPlayers.contains(player.getUniqueId())) {
            hitPlayers.add(player.getUniqueId());
            addLoser(player.getUniqueId());
            player.sendMessage(plugin.getMessageManager().getPrefix() + "§cYou were hit by an anvil! You lost!");
        }

        // Every tracked hit on an alive player is cancelled, repeats included, so the loss comes
        // from addLoser rather than from damage.
        event.setCancelled(true);
    }
}
