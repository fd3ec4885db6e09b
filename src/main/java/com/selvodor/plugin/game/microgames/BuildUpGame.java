/*
 * Gives each alive player a stack of one build material and accepts a placement only if it starts
 * a pillar near the region floor or sits exactly one block above that player's previous accepted
 * block. A player becomes a winner once their count reaches the configured total. blocksPlaced
 * holds the per-player counts, lastPillarBlock holds the top of each pillar, and placedBlocks
 * lists every accepted block for cleanup. start registers the listener before placements can
 * count, and end marks non-winners as losers, clears inventories, removes built blocks and
 * unregisters the listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

public class BuildUpGame extends Microgame implements Listener {
    
    /**
     * Count of accepted placements per player, reset to zero for every alive player in start.
     */
    private final Map<UUID, Integer> blocksPlaced;
    /**
     * Top block of each player's pillar; a missing entry means the next placement is that player's
     * first and goes through the ground check instead.
     */
    private final Map<UUID, Block> lastPillarBlock;
    /**
     * Every accepted block of every player, in placement order, reverted and emptied by
     * clearPlacedBlocks.
     */
    private final List<Block> placedBlocks;
    private final int requiredBlocks;
    private final Material buildMaterial;
    
    public BuildUpGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.blocksPlaced = new HashMap<>();
        this.lastPillarBlock = new HashMap<>();
        this.placedBlocks = new ArrayList<>();
        // The same number is the stack size handed out, so a player who places every block reaches
        // the win count exactly.
        this.requiredBlocks = plugin.getConfigManager().getBuildUpBlocks();
        this.buildMaterial = getMaterial("STONE");
    }
    
    @Override
    public String getName() {
        return "build_up";
    }
    
    @Override
    public Material getSurfaceMaterial() {
        return null;
    }
    
    @Override
    public void start() {
        teleportPlayers();
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        // Counts and pillar tops start empty; placedBlocks is not cleared here but is emptied by
        // clearPlacedBlocks during end.
        blocksPlaced.clear();
        lastPillarBlock.clear();
        for (UUID uuid : game.getAlivePlayers()) {
            blocksPlaced.put(uuid, 0);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Clearing first leaves the player holding only the build stack.
                player.getInventory().clear();
                player.getInventory().addItem(new ItemStack(buildMaterial, requiredBlocks));
            }
        }

        broadcast("§7§lBUILD UP!");
        broadcast("§7Pillar up with all " + requiredBlocks + " blocks to win!");
        
        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }
    
    @Override
    public void tick() {
        checkVoidFalls();
    }
    
    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }
        clearPlacedBlocks();
        
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) {
                addLoser(uuid);
            }
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
            }
        }
        
        // onBlockPlace is the only handler, so unregistering from this one handler list detaches
        // the listener completely.
        BlockPlaceEvent.getHandlerList().unregister(this);
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        // While registered, this cancels block placements by any player who is not alive in this
        // game.
        if (!game.getAlivePlayers().contains(uuid)) {
            event.setCancelled(true);
            return;
        }
        
        // Players who already won or lost cannot add more blocks.
        if (winners.contains(uuid) || losers.contains(uuid)) {
            event.setCancelled(true);
            return;
        }
        
        Block newBlock = event.getBlock();
        Block lastBlock = lastPillarBlock.get(uuid);
        
        if (lastBlock == null) {
            // Floor height comes from a complete game region; otherwise it is one below the new
            // block, so the check below always passes. With minY 64, a first block at y 64 to 66
            // is accepted and one at y 67 is cancelled.
            int groundY = arena.getGameRegion() != null && arena.getGameRegion().isComplete()
                ? arena.getGameRegion().getMinY()
                : newBlock.getY() - 1;
            if (newBlock.getY() > groundY + 2) {
                event.setCancelled(true);
                player.sendMessage("§cStart your tower from the ground!");
                return;
            }
        } else {
            // The next block must share X and Z with the last one and be one higher: after (10,
            // 65, 4), only (10, 66, 4) is accepted.
            boolean samePillar = newBlock.getX() == lastBlock.getX()
                && newBlock.getZ() == lastBlock.getZ()
                && newBlock.getY() == lastBlock.getY() + 1;
            if (!samePillar) {
                event.setCancelled(true);
                player.sendMessage("§cYou can only build §lstraight up§r§c — pillar under yourself!");
                return;
            }
        }
        
        // Recorded only after all checks pass, so cancelled placements neither count nor move the
        // pillar top.
        lastPillarBlock.put(uuid, newBlock);
        placedBlocks.add(newBlock);
        
        int placed = blocksPlaced.getOrDefault(uuid, 0) + 1;
        blocksPlaced.put(uuid, placed);
        
        player.sendMessage("§aPlaced: " + placed + "/" + requiredBlocks);
        
        // After addWinner, the check above cancels any further placements by this player.
        if (placed >= requiredBlocks) {
            addWinner(uuid);
            player.sendMessage("§a§l✔ You placed all blocks!");
        }
    }
    
    private void clearPlacedBlocks() {
        for (Block block : placedBlocks) {
            if (block.getType() == buildMaterial) {
                block.setType(Material.AIR);
            }
        }
        placedBlocks.clear();

        ArenaRegion region = arena.getGameRegion();
        if (region != null && region.isComplete()) {
            World world = region.getWorld();
            if (world == null) {
                return;
            }
            // The sweep starts one above the floor so the floor layer stays, and reaches the
            // region top or a full pillar height, whichever is higher, plus four. With minY 64,
            // maxY 70 and 16 required blocks, y runs from 65 to 84.
            int minY = region.getMinY() + 1;
            int maxY = Math.max(region.getMaxY(), region.getMinY() + requiredBlocks) + 4;
            for (int x = region.getMinX(); x <= region.getMaxX(); x++) {
                for (int z = region.getMinZ(); z <= region.getMaxZ(); z++) {
                    for (int y = minY; y <= maxY; y++) {
                        Block b = world.getBlockAt(x, y, z);
                        // Every block of the build material in this box becomes air, not only the
                        // ones listed in placedBlocks.
                        if (b.getType() == buildMaterial) {
                            b.setType(Material.AIR);
                        }
                    }
                }
            }
        }
    }
}
