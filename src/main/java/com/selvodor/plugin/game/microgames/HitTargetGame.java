/*
 * Runs a timed snowball round. start teleports players, spawns a ring of hovering mobs tagged as
 * targets, gives each online alive player 64 snowballs and registers the damage listener.
 * onSnowballHit adds one hit whenever an alive player's snowball strikes one of the spawned mobs,
 * then cancels the damage so the target stays up. tick turns any count at or above requiredHits
 * into a win. end makes every remaining alive non-winner a loser, removes the mobs, cancels their
 * movement tasks, empties inventories and unregisters the listener. hitCounts, spawnedMobs and
 * moveTasks are shared between these steps and are emptied in end.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class HitTargetGame extends Microgame implements Listener {
    
    /**
     * Hits per player, seeded with 0 in start and raised only by onSnowballHit; players missing
     * from the map read as 0.
     */
    private Map<UUID, Integer> hitCounts;
    private int requiredHits = 2;
    /**
     * Targets spawned this round. onSnowballHit counts only hits on these, and each movement task
     * stops acting once its mob is no longer in this list.
     */
    private List<Entity> spawnedMobs;
    /**
     * One repeating movement task per spawned mob, all cancelled in end.
     */
    private final List<BukkitTask> moveTasks = new ArrayList<>();
    
    public HitTargetGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.hitCounts = new HashMap<>();
        this.spawnedMobs = new ArrayList<>();
    }
    
    @Override
    public void start() {
        teleportPlayers();
        // Targets are spawned before the listener is registered, so spawnedMobs is already filled
        // by the time any hit can be counted.
        spawnTargets();
        
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Clear inventory
                player.getInventory().clear();
                // Give snowballs
                Material snowballMat = getMaterial("SNOWBALL", "SNOW_BALL");
                if (snowballMat != null) {
                    player.getInventory().addItem(new ItemStack(snowballMat, 64));
                }
                // Only players online at start get a 0 entry; any others still read as 0 through
                // getOrDefault.
                hitCounts.put(uuid, 0);
            }
        }
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
        broadcast("§e§lHIT THE TARGETS!");
        broadcast("§7Hit with snowball §a" + requiredHits + " times§7!");
        
        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }
    
    @Override
    public void tick() {
        checkVoidFalls();
        
        for (UUID uuid : game.getAlivePlayers()) {
            int hits = hitCounts.getOrDefault(uuid, 0);
            // Wins are awarded here rather than in the hit handler, so a player is announced on
            // the tick after crossing the threshold. The winners check stops repeat awards,
            // because counts keep rising past requiredHits.
            if (hits >= requiredHits && !winners.contains(uuid)) {
                addWinner(uuid);
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.sendMessage("§a§l✔ You completed the task!");
                    broadcast("§a" + player.getName() + " §7hit all targets!");
                }
            }
        }
    }
    
    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }
        
        // Losers are those who didn't hit enough
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) {
                addLoser(uuid);
            }
        }
        
        // Remove spawned mobs
        for (Entity mob : spawnedMobs) {
            if (mob != null && !mob.isDead()) {
                mob.remove();
            }
        }
        spawnedMobs.clear();
        // Cancelling after clearing spawnedMobs does no harm: a task that still fired would find
        // its mob missing from the list and do nothing.
        moveTasks.forEach(BukkitTask::cancel);
        moveTasks.clear();
        
        // Clear projectiles
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
            }
        }
        
        hitCounts.clear();
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }
    
    @Override
    public String getName() {
        return "hit_target";
    }
    
    @Override
    public Material getSurfaceMaterial() {
        return null; // No surface needed for this game
    }
    
    private void spawnTargets() {
        // Without a complete region there is no centre to spawn around, so no targets appear and
        // no snowball hit can ever count.
        if (arena.getGameRegion() == null || !arena.getGameRegion().isComplete()) {
            return;
        }
        
        Location pos1 = arena.getGameRegion().getPos1();
        Location pos2 = arena.getGameRegion().getPos2();
        
        // Calculate center of arena
        double centerX = (pos1.getX() + pos2.getX()) / 2;
        double centerZ = (pos1.getZ() + pos2.getZ()) / 2;
        double minY = Math.min(pos1.getY(), pos2.getY());
        double flyHeight = minY + 4; // 4 blocks above ground
        
        // Spawn 6-9 flying mobs in the middle area
        Random random = new Random();
        // nextInt(4) gives 0 to 3, so between 6 and 9 mobs are spawned.
        int mobCount = 6 + random.nextInt(4);
        
        for (int i = 0; i < mobCount; i++) {
            // Spawn in a circle around center
            double angle = (2 * Math.PI / mobCount) * i;
            // Angles are evenly spaced, so 6 mobs sit 60 degrees apart. The radius is 3, 4 or 5,
            // and the height is flyHeight or one block above it. For example, a centre at x 0, z 0
            // with radius 4 and angle 0 gives a spawn point at x 4, z 0.
            double radius = 3 + random.nextInt(3); // 3-5 blocks from center
            double spawnY = flyHeight + random.nextInt(2); // Vary height slightly
            
            double spawnX = centerX + Math.cos(angle) * radius;
            double spawnZ = centerZ + Math.sin(angle) * radius;
            
            Location spawnLoc = new Location(pos1.getWorld(), spawnX, spawnY, spawnZ);
            
            // Spawn a bat (or chicken) that will be flying
            Entity mob;
            try {
                mob = pos1.getWorld().spawnEntity(spawnLoc, EntityType.BAT);
            } catch (Exception e) {
                // Fallback to chicken if bat not available
                mob = pos1.getWorld().spawnEntity(spawnLoc, EntityType.CHICKEN);
            }
            
            // Gravity is switched off and AI is disabled below, so the mob hangs in place and
            // moves only through the velocity its task sets.
            try {
                mob.setGravity(false); // Make it fly
            } catch (NoSuchMethodError e) {
                // Not supported on older server versions
            }
            mob.setCustomName("§e§lTARGET");
            mob.setCustomNameVisible(true);
            if (mob instanceof LivingEntity) {
                ((LivingEntity) mob).setAI(false);
            }
            
            final Entity finalMob = mob; // For lambda
            // Start a task to keep them moving
            moveTasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (!finalMob.isDead() && spawnedMobs.contains(finalMob)) {
                    // Add some random movement
                    double vx = (random.nextDouble() - 0.5) * 0.08;
                    double vy = (random.nextDouble() - 0.5) * 0.04;
                    double vz = (random.nextDouble() - 0.5) * 0.08;
                    
                    finalMob.setVelocity(new Vector(vx, vy, vz));
                }
            }, 40L, 40L)); // Update every 2 seconds, until end()
            
            // The mob is added after its task is scheduled, but the task first runs 40 ticks
            // later, so the contains check already finds it.
            spawnedMobs.add(mob);
        }
    }
    
    @EventHandler
    public void onSnowballHit(EntityDamageByEntityEvent event) {
        // Check if it's a snowball
        if (!(event.getDamager() instanceof Snowball)) return;
        
        // Check if the hit entity is a LivingEntity (mob)
        if (!(event.getEntity() instanceof LivingEntity)) return;
        
        Snowball snowball = (Snowball) event.getDamager();
        // Snowballs whose shooter is not a player are ignored.
        if (!(snowball.getShooter() instanceof Player)) return;
        
        Player player = (Player) snowball.getShooter();
        
        if (!game.getAlivePlayers().contains(player.getUniqueId())) return;
        
        // Check if it was one of our spawned mobs
        if (!spawnedMobs.contains(event.getEntity())) return;
        
        UUID uuid = player.getUniqueId();
        // Every qualifying hit adds one, including repeat hits on the same target. With
        // requiredHits at 2, the first hit reports 1 remaining, and the second reaches 0 and shows
        // the completion message, which any later hit repeats.
        int hits = hitCounts.getOrDefault(uuid, 0) + 1;
        hitCounts.put(uuid, hits);
        
        int remaining = requiredHits - hits;
        if (remaining > 0) {
            player.sendMessage("§a✔ Hit! §eRemaining: §6" + remaining);
        } else {
            player.sendMessage("§a✔ You hit " + requiredHits + " times! Task completed!");
        }
        
        // Show a hit effect and prevent actual damage
        event.getEntity().getWorld().playEffect(event.getEntity().getLocation(), 
            Effect.valueOf("STEP_SOUND"), Material.REDSTONE_BLOCK);
        // Cancelling the damage keeps targets alive for further hits, since they are never
        // replaced. The win itself is recorded by tick, not here.
        event.setCancelled(true);
    }
}
