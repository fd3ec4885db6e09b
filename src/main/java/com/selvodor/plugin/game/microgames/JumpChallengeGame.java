/*
 * Runs a timed round in which players must step on five different pressure plates placed by the
 * round. start first rebuilds the arena floor as a patchwork of random blocks with bumps and
 * scattered plates, recording each plate's block location in pressurePlates. It then teleports
 * players and registers the interact listener. onPressurePlate counts each plate once per player,
 * caps the count at requiredPlates and awards the win as soon as the target is reached, while tick
 * also awards any reached count that has no win yet. end makes every alive non-winner a loser,
 * turns each recorded plate to air and unregisters the listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class JumpChallengeGame extends Microgame implements Listener {
    
    /**
     * Number of distinct plates each player has pressed, seeded with 0 in start and never raised
     * above requiredPlates.
     */
    private Map<UUID, Integer> pressedPlateCounts;
    private int requiredPlates = 5;
    /**
     * Block locations of the plates placed this round; the handler counts only plates whose
     * location is in this set.
     */
    private Set<Location> pressurePlates;
    /**
     * Plates already counted for each player, so stepping on the same plate again never adds to
     * the count.
     */
    private Map<UUID, Set<Location>> playerPressedPlates;
    
    public JumpChallengeGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.pressedPlateCounts = new HashMap<>();
        this.pressurePlates = new HashSet<>();
        this.playerPressedPlates = new HashMap<>();
    }
    
    @Override
    public void start() {
        // The plates must exist before the listener is registered, since the handler checks every
        // step against pressurePlates.
        generateSurfaceWithPlates();
        teleportPlayers();
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        broadcast("§e§lJUMP ON PLATES!");
        broadcast("§7Step on §a" + requiredPlates + " §7pressure plates!");
        
        for (UUID uuid : game.getAlivePlayers()) {
            pressedPlateCounts.put(uuid, 0);
        }
        
        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }
    
    @Override
    public void tick() {
        checkVoidFalls();
        
        // Check if anyone pressed enough plates
        for (UUID uuid : game.getAlivePlayers()) {
            int pressed = pressedPlateCounts.getOrDefault(uuid, 0);
            // Players the handler has already made winners are skipped here, so this broadcast
            // goes out only for counts that reached the target without a recorded win.
            if (pressed >= requiredPlates && !winners.contains(uuid)) {
                addWinner(uuid);
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.sendMessage("§a§l✔ You pressed all plates!");
                    broadcast("§a" + player.getName() + " §7completed the challenge!");
                }
            }
        }
    }
    
    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }
        
        // Losers are those who didn't press enough plates
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) {
                addLoser(uuid);
            }
        }
        
        // Clean up pressure plates
        for (Location loc : pressurePlates) {
            loc.getBlock().setType(Material.AIR);
        }
        
        pressedPlateCounts.clear();
        pressurePlates.clear();
        PlayerInteractEvent.getHandlerList().unregister(this);
    }
    
    @Override
    public String getName() {
        return "jump_challenge";
    }
    
    @Override
    public Material getSurfaceMaterial() {
        return null; // Multiple materials for surface
    }
    
    private void generateSurfaceWithPlates() {
        ArenaRegion region = arena.getGameRegion();
        // With no complete region nothing is built, pressurePlates stays empty and no plate can
        // count, so nobody can win the round.
        if (region == null || !region.isComplete()) {
            return;
        }
        
        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();
        
        // Casting to int truncates toward zero, so a coordinate of -3.5 becomes -3 rather than -4.
        int minX = (int) Math.min(pos1.getX(), pos2.getX());
        int maxX = (int) Math.max(pos1.getX(), pos2.getX());
        int minZ = (int) Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = (int) Math.max(pos1.getZ(), pos2.getZ());
        // The floor is laid at the lower of the two region heights, with bumps one block above it.
        int y = (int) Math.min(pos1.getY(), pos2.getY());
        
        Random random = new Random();
        // Each floor column picks uniformly from these seven entries, so any single entry covers
        // about one seventh of the floor.
        Material[] floorMaterials = {
            getMaterial("STONE", "STONE"),
            getMaterial("COBBLESTONE", "COBBLESTONE"),
            getMaterial("ANDESITE", "STONE"),
            getMaterial("GRAVEL", "GRAVEL"),
            getMaterial("STONE_BRICKS", "SMOOTH_BRICK"),
            getMaterial("IRON_ORE", "IRON_ORE"),
            getMaterial("COAL_ORE", "COAL_ORE")
        };
        
        // Generate random floor with slight elevation changes
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Random base block
                Location loc = new Location(pos1.getWorld(), x, y, z);
                Block block = loc.getBlock();
                block.setType(floorMaterials[random.nextInt(floorMaterials.length)]);
                
                // Occasionally add elevation
                if (random.nextDouble() < 0.3) {
                    Location bumpLoc = new Location(pos1.getWorld(), x, y + 1, z);
                    bumpLoc.getBlock().setType(floorMaterials[random.nextInt(floorMaterials.length)]);
                }
            }
        }
        
        // Place pressure plates at random locations
        int plateCount = 20 + random.nextInt(11); // 20-30 plates
        int placed = 0;
        int attempts = 0;
        // Attempts are capped at five times the target, for example 125 attempts for 25 plates. A
        // small or crowded region therefore ends the loop with fewer plates instead of looping
        // forever.
        int maxAttempts = plateCount * 5;
        
        while (placed < plateCount && attempts < maxAttempts) {
            attempts++;
            int x = minX + random.nextInt(maxX - minX + 1);
            int z = minZ + random.nextInt(maxZ - minZ + 1);
            
            // Find the top block
            int targetY = y;
            // A non-air block at y + 1 means this column has a bump, so the plate goes on top of
            // it at y + 2; otherwise the plate sits at y + 1 on the base block.
            if (new Location(pos1.getWorld(), x, y + 1, z).getBlock().getType() != Material.AIR) {
                targetY = y + 1;
            }
            
            Location plateLoc = new Location(pos1.getWorld(), x, targetY + 1, z);
            
            // Check that it's not too close to other plates
            boolean tooClose = false;
            for (Location existing : pressurePlates) {
                // A straight-line distance under 2 rejects adjacent and diagonal neighbours. A
                // plate one block over and one block up is about 1.41 away and is refused, while
                // one two blocks along a row is exactly 2 away and is allowed.
                if (existing.distance(plateLoc) < 2.0) {
                    tooClose = true;
                    break;
                }
            }
            
            if (!tooClose) {
                Block plateBlock = plateLoc.getBlock();
                Material plateType = getMaterial("STONE_PRESSURE_PLATE", "STONE_PLATE");
                plateBlock.setType(plateType);
                // The block's own location is stored so that it equals the location the handler
                // derives from the clicked block.
                pressurePlates.add(plateLoc.getBlock().getLocation());
                placed++;
            }
        }
        
        broadcast("§aJump on §e" + requiredPlates + " §adifferent pressure plates!");
        broadcast("§7The floor is tricky, look closely!");
    }
    
    @EventHandler
    public void onPressurePlate(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        if (!game.getAlivePlayers().contains(uuid)) return;
        
        // PHYSICAL is the action fired by stepping on a plate, so clicks on plates are ignored.
        if (event.getAction() == Action.PHYSICAL && event.getClickedBlock() != null) {
            Material blockType = event.getClickedBlock().getType();
            Location plateLoc = event.getClickedBlock().getLocation().getBlock().getLocation();
            
            // Only the plates this game placed count.
            if (isPressurePlate(blockType) && pressurePlates.contains(plateLoc)) {
                // Track which plates this player has pressed
                playerPressedPlates.putIfAbsent(uuid, new HashSet<>());
                Set<Location> pressed = playerPressedPlates.get(uuid);
                
                if (pressed.contains(plateLoc)) {
                    // Already pressed this plate
                    return;
                }
                
                pressed.add(plateLoc);
                int current = pressedPlateCounts.getOrDefault(uuid, 0);
                
                // Counts stop at requiredPlates. With 5 required, the fifth new plate raises the
                // count to 5 and records the win here; later new plates are remembered but change
                // nothing.
                if (current < requiredPlates) {
                    current++;
                    pressedPlateCounts.put(uuid, current);
                    player.sendMessage("§aPlate pressed! §e[" + current + "/" + requiredPlates + "]");
                    
                    if (current >= requiredPlates && !winners.contains(uuid)) {
                        addWinner(uuid);
                        player.sendMessage("§a§l✔ You pressed all plates!");
                    }
                }
            }
        }
    }
    
    /**
     * Accepts any material whose name contains PLATE, so both STONE_PLATE-style and
     * PRESSURE_PLATE-style names pass.
     */
    private boolean isPressurePlate(Material material) {
        String name = material.name();
        return name.contains("PRESSURE_PLATE") || name.contains("PLATE") ||
               name.equals("STONE_PLATE") || name.equals("WOOD_PLATE") ||
               name.equals("GOLD_PLATE") || name.equals("IRON_PLATE") ||
               name.equals("HEAVY_WEIGHTED_PRESSURE_PLATE") || 
               name.equals("LIGHT_WEIGHTED_PRESSURE_PLATE");
    }
}
