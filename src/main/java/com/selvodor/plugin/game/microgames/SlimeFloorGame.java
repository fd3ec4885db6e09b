/*
 * Runs a microgame where players are knocked around on a slime floor and must end the round
 * standing on a gold square at its centre. start clears barrier blocks around the game region into
 * savedBarriers, lays the slime and gold layer, moves everyone onto the centre, hands out
 * knockback sticks and speed, then starts the timer. Each tick rebuilds onGoldPlayers from the
 * block under each alive player's feet. end uses the last tick's set to split winners from losers,
 * then puts the barriers back and unregisters the handlers. The move handler bounces players off
 * slime, and the damage handler keeps hits to a token amount.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Slime Floor - Stay on Gold in the Middle
 * Surface is slime blocks with gold in center
 * Players must be ON gold blocks directly
 */
public class SlimeFloorGame extends Microgame implements Listener {

    /**
     * Rebuilt from scratch on every tick, so at end it reflects only positions from the last tick,
     * not the whole round.
     */
    private final Set<UUID> onGoldPlayers;
    /**
     * Keys are cloned block locations so restoreBarriers can set each one back to the exact
     * barrier material it had.
     */
    private final Map<Location, Material> savedBarriers; // Store removed barriers
    private final Set<Location> goldBlocks;
    private Location centerGoldArea;
    /**
     * Compared against per-axis distance from the region centre, so the gold area is a square of
     * at most 2*goldRadius+1 blocks per side.
     */
    private int goldRadius = 3; // Half-width of the square gold area in center

    public SlimeFloorGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.onGoldPlayers = new HashSet<>();
        this.savedBarriers = new HashMap<>();
        this.goldBlocks = new HashSet<>();
    }

    @Override
    public void start() {
        // Registered first so the move and damage handlers are live once the floor and players are
        // set up; end removes them through the two event handler lists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        // FIRST: Remove barriers to allow players to fall if needed
        removeBarriers();
        
        // Barrier removal has to come first: the floor layer lies inside the scanned height range,
        // so a barrier at floor level is saved, overwritten here, and set back by restoreBarriers
        // at end.
        createSlimeFloor();
        // Relies on centerGoldArea set by createSlimeFloor; if the region was incomplete it stays
        // null and players are not moved.
        teleportPlayersToCenter();
        giveKnockbackSticks();
        
        broadcast("§a§lSLIME FLOOR!");
        broadcast("§7Stay on §6GOLD§7 in center! Knock others off!");
        
        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls();

        // Check if players are on gold blocks
        onGoldPlayers.clear();
        for (UUID playerId : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) continue;
            
            // One block below the feet is the block being stood on; a player in mid-bounce over
            // gold reads air and is not counted for that tick.
            Block blockBelow = player.getLocation().clone().subtract(0, 1, 0).getBlock();
            if (blockBelow.getType() == getMaterial("GOLD_BLOCK", "GOLD_BLOCK")) {
                onGoldPlayers.add(playerId);
            }
        }
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Determine winners
        for (UUID playerId : game.getAlivePlayers()) {
            // Uses the set from the most recent tick rather than re-checking positions now, so a
            // player who reached gold after that tick still loses.
            if (onGoldPlayers.contains(playerId)) {
                addWinner(playerId);
            } else {
                addLoser(playerId);
            }
        }

        // Restore barriers before cleanup
        restoreBarriers();

        // Cleanup
        for (UUID playerId : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                // Clears the whole inventory, which holds only the stick because
                // giveKnockbackSticks also cleared it at start.
                player.getInventory().clear();
                player.removePotionEffect(PotionEffectType.SPEED);
            }
        }

        goldBlocks.clear();
        onGoldPlayers.clear();
        
        // Unregistering from these two handler lists removes both @EventHandler methods of this
        // listener.
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
        PlayerMoveEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "slime_floor";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null; // Custom - slime with gold
    }

    private void createSlimeFloor() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) return;

        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();

        // Casting truncates toward zero, so a corner at x = -3.7 becomes -3, not -4; the floor
        // covers every whole block between the truncated corners inclusive.
        int minX = (int) Math.min(pos1.getX(), pos2.getX());
        int maxX = (int) Math.max(pos1.getX(), pos2.getX());
        int minZ = (int) Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = (int) Math.max(pos1.getZ(), pos2.getZ());
        // The floor is laid on the lower corner's layer.
        int y = (int) Math.min(pos1.getY(), pos2.getY());

        // Example: x from 0 to 10 gives centerX 5.0, and with goldRadius 3 columns 2 to 8 turn
        // gold (7 wide); x from 0 to 9 gives 4.5, so only columns 2 to 7 pass (distances 2.5 down
        // to 0.5), 6 wide.
        double centerX = (minX + maxX) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;
        centerGoldArea = new Location(pos1.getWorld(), centerX, y, centerZ);

        Material slimeMat = getMaterial("SLIME_BLOCK", "SLIME_BLOCK");
        Material goldMat = getMaterial("GOLD_BLOCK", "GOLD_BLOCK");

        // Fill entire area with slime, and place gold in center (square)
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Location loc = new Location(pos1.getWorld(), x, y, z);
                Block block = loc.getBlock();

                // Calculate distance from center on each axis
                double distX = Math.abs(x - centerX);
                double distZ = Math.abs(z - centerZ);

                // Place gold in square center area
                if (distX <= goldRadius && distZ <= goldRadius) {
                    block.setType(goldMat);
                    goldBlocks.add(loc.clone());
                } else {
                    block.setType(slimeMat);
                }
            }
        }

        broadcast("§aFloor is now slime! Stay on §6GOLD§a!");
    }

    /**
     * Teleport players to center gold area
     */
    private void teleportPlayersToCenter() {
        if (centerGoldArea == null) return;
        
        // Teleport to slightly above the center gold block
        Location teleportLoc = centerGoldArea.clone().add(0.5, 1, 0.5);
        
        for (UUID playerId : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.teleport(teleportLoc);
            }
        }
    }

    private void giveKnockbackSticks() {
        ItemStack stick = new ItemStack(getMaterial("STICK", "STICK"));
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lKnockback Stick");
            List<String> lore = new ArrayList<>();
            lore.add("§7Knock players onto slime!");
            meta.setLore(lore);

            // The constant is tried first; if that throws, the enchantment is looked up by name,
            // and if that also fails the stick is handed out without knockback. The true flag lets
            // level 2 be applied without the item's level restriction.
            try {
                meta.addEnchant(Enchantment.KNOCKBACK, 2, true);
            } catch (Exception e) {
                try {
                    Enchantment knockback = Enchantment.getByName("KNOCKBACK");
                    if (knockback != null) {
                        meta.addEnchant(knockback, 2, true);
                    }
                } catch (Exception ignored) {
                }
            }

            stick.setItemMeta(meta);
        }

        for (UUID playerId : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                // Clearing first leaves the stick as the only item, and end clears it again.
                player.getInventory().clear();
                player.getInventory().addItem(stick);

                // Speed potion for movement
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 99999, 0));
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Ignores anyone who is not alive in this game, so no other player on the server bounces.
        if (!game.getAlivePlayers().contains(player.getUniqueId())) return;

        // Looking half a block down still finds the slime while the feet are up to half a block
        // above its top, so the bounce fires just before landing as well as on it.
        Block blockBelow = player.getLocation().clone().subtract(0, 0.5, 0).getBlock();

        // Make slime blocks bouncy
        if (blockBelow.getType() == getMaterial("SLIME_BLOCK", "SLIME_BLOCK")) {
            // Check if player just landed
            if (player.getVelocity().getY() < 0 || player.isOnGround()) {
                // Only the vertical part is replaced, so a knocked player keeps their horizontal
                // drift while being launched upward at 1.5.
                Vector velocity = player.getVelocity();
                velocity.setY(1.5); // Bounce!
                player.setVelocity(velocity);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getDamager() instanceof Player)) return;

        Player victim = (Player) event.getEntity();
        Player damager = (Player) event.getDamager();

        if (!game.getAlivePlayers().contains(victim.getUniqueId())) return;
        if (!game.getAlivePlayers().contains(damager.getUniqueId())) return;

        // Allow PVP, but minimize damage
        event.setDamage(1.0);

        // Restore player's health
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (victim.isOnline() && victim.getHealth() < victim.getMaxHealth()) {
                victim.setHealth(Math.min(victim.getMaxHealth(), victim.getHealth() + 1.0));
            }
        }, 1L);
    }

    /**
     * Remove barriers to allow players to fall into void if needed
     */
    private void removeBarriers() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) return;

        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();

        // Scan area around game region for barriers
        int minX = (int) Math.min(pos1.getX(), pos2.getX()) - 5;
        int maxX = (int) Math.max(pos1.getX(), pos2.getX()) + 5;
        int minY = (int) Math.min(pos1.getY(), pos2.getY());
        int maxY = (int) Math.max(pos1.getY(), pos2.getY()) + 10; // Check 10 blocks up
        int minZ = (int) Math.min(pos1.getZ(), pos2.getZ()) - 5;
        int maxZ = (int) Math.max(pos1.getZ(), pos2.getZ()) + 5;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = pos1.getWorld().getBlockAt(x, y, z);
                    Material type = block.getType();
                    
                    // Check if it's a barrier
                    if (type.name().contains("BARRIER") || type == getMaterial("BARRIER", "BARRIER")) {
                        // Save the location and type
                        savedBarriers.put(block.getLocation().clone(), type);
                        block.setType(Material.AIR);
                    }
                }
            }
        }
        
        // Players are only warned when at least one barrier was actually removed.
        if (!savedBarriers.isEmpty()) {
            broadcast("§c⚠ Barriers removed! Watch your step!");
        }
    }

    /**
     * Restore all removed barriers
     */
    private void restoreBarriers() {
        for (Map.Entry<Location, Material> entry : savedBarriers.entrySet()) {
            Block block = entry.getKey().getBlock();
            if (block != null) {
                block.setType(entry.getValue());
            }
        }
        // Clearing afterwards means a second call restores nothing.
        savedBarriers.clear();
    }
}
