package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Build Snow Golem - Survival-style snow blocks and pumpkin.
 */
public class BuildSnowgolemGame extends Microgame implements Listener {

    /**
     * Every block placed by a player still in play, with who placed it, removed on end; blocks
     * consumed by golem formation are simply set to air again.
     */
    private final Map<Block, UUID> placedBlocks = new HashMap<>();

    public BuildSnowgolemGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
    }

    @Override
    public void start() {
        // Teleport players to platform/arena
        teleportPlayers();
        
        // Register events
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        // Materials for the golem
        Material pumpkin = getMaterial("CARVED_PUMPKIN", "PUMPKIN");
        Material snow = getMaterial("SNOW_BLOCK", "SNOW_BLOCK");
        
        // Two snow blocks and one pumpkin are exactly one golem's worth, so a player gets a single
        // attempt.
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
                // Snow golem: base (2 snow blocks) + 1 pumpkin
                player.getInventory().addItem(new ItemStack(snow, 2));
                player.getInventory().addItem(new ItemStack(pumpkin, 1));
            }
        }
        
        broadcast("§b§lBUILD A SNOW GOLEM!");
        broadcast("§7Place 2 snow blocks and a pumpkin on top!");
        
        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls();
    }

    @Override
    public void end() {
        if (gameTask != null) gameTask.cancel();
        
        // Remove placed blocks
        for (Block block : placedBlocks.keySet()) {
            block.setType(Material.AIR);
        }
        placedBlocks.clear();
        
        // Loser if not winner
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) addLoser(uuid);
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.getInventory().clear();
        }
        
        // Unregister events
        EntitySpawnEvent.getHandlerList().unregister(this);
        BlockPlaceEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "build_snowgolem";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        if (!game.getAlivePlayers().contains(uuid)) {
            event.setCancelled(true);
            return;
        }
        
        // Players already decided cannot place more blocks.
        if (winners.contains(uuid) || losers.contains(uuid)) {
            event.setCancelled(true);
            return;
        }
        
        // Track all placed blocks for cleanup
        placedBlocks.put(event.getBlock(), uuid);
    }

    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
        Entity entity = event.getEntity();
        // A snow golem counts for the players who placed its blocks: the golem stands where its
        // bottom snow block was, under the second snow block and the pumpkin.
        if (entity.getType() == EntityType.SNOWMAN) {
            List<UUID> builders = new ArrayList<>();
            for (int dy = 0; dy <= 2; dy++) {
                builders.add(placedBlocks.get(entity.getLocation().clone().add(0, dy, 0).getBlock()));
            }
            // Find closest builder to claim win
            Player closest = null;
            double minDist = Double.MAX_VALUE;
            for (UUID uuid : game.getAlivePlayers()) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && builders.contains(uuid) && p.getWorld().equals(entity.getWorld())) {
                    double d = p.getLocation().distanceSquared(entity.getLocation());
                    if (d < minDist) {
                        minDist = d;
                        closest = p;
                    }
                }
            }
            
            // minDist is a squared distance, so below 100 means within 10 blocks. The win goes to
            // the nearest alive builder.
            if (closest != null && minDist < 100) { // Within 10 blocks
                UUID winnerUuid = closest.getUniqueId();
                if (!winners.contains(winnerUuid) && !losers.contains(winnerUuid)) {
                    addWinner(winnerUuid);
                    closest.sendMessage("§a§l✔ You built a Snow Golem!");
                }
            }
            
            // Remove the golem to keep arena clean
            Bukkit.getScheduler().runTaskLater(plugin, entity::remove, 1L);
        }
    }

    private Material getMaterial(String modern, String legacy) {
        try { return Material.valueOf(modern); }
        catch (IllegalArgumentException e) {
            // Returns null when neither name exists, and the null is then used to build the items
            // given in start.
            try { return Material.valueOf(legacy); }
            catch (IllegalArgumentException e2) { return null; }
        }
    }
}
