/*
 * Runs a timed round in which the bottom layer of the game region is repainted with random
 * materials from a fixed pool, roughly one block in twenty being a randomly chosen target, and
 * players score by breaking target blocks. start picks the target and goal, seeds a zero counter
 * per alive player, paints the surface, teleports, hands out a tool, registers the break listener
 * and starts the timer. Breaks on that layer are cancelled and replaced by glass, recorded in
 * virtualBreaks so each spot counts once. end turns every non-winner into a loser and clears the
 * shared maps.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Break Blocks Game - Find and break blocks!
 *
 * A target block type is mixed into the surface. Players must find and break that block.
 * Every player who breaks the target amount wins.
 */
public class BreakBlocksGame extends Microgame implements Listener {

    private Material targetBlock;
    /**
     * Goal per player, drawn in start as 3 plus 0..3, so always between 3 and 6 inclusive.
     */
    private int targetAmount;
    /**
     * Per-player score, seeded at 0 in start and read with getOrDefault, so a player missing from
     * the map simply counts as 0.
     */
    private Map<UUID, Integer> brokenBlocks = new HashMap<>();
    /**
     * Keyed by block location with the material it had before turning to glass; presence of a key
     * is what marks a spot as already scored.
     */
    private Map<Location, Material> virtualBreaks = new HashMap<>();

    // Pool of possible target blocks
    private static final Material[] BLOCKS = {
            getMaterial("OAK_LOG", "LOG"),
            getMaterial("STONE", "STONE"),
            getMaterial("COBBLESTONE", "COBBLESTONE"),
            getMaterial("DIRT", "DIRT"),
            getMaterial("WHITE_WOOL", "WOOL"),
            getMaterial("RED_WOOL", "WOOL"),
            getMaterial("BLUE_WOOL", "WOOL"),
            getMaterial("BRICKS", "BRICK"),
            getMaterial("STONE_BRICKS", "SMOOTH_BRICK"),
            getMaterial("TERRACOTTA", "HARD_CLAY")
    };

    public BreakBlocksGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
    }

    @Override
    public void start() {
        // Pick random target block
        Random random = new Random();
        // Uniform pick over the ten pool entries; on a legacy server the three wool entries all
        // resolve to WOOL, so wool is then three times as likely.
        targetBlock = BLOCKS[random.nextInt(BLOCKS.length)];
        while (targetBlock == null) {
            targetBlock = BLOCKS[random.nextInt(BLOCKS.length)];
        }

        // Target 3-6 blocks
        targetAmount = 3 + random.nextInt(4);

        // Initialize broken blocks counter
        for (UUID uuid : game.getAlivePlayers()) {
            // Counters exist before the surface is painted, so the first tick can already show 0/N
            // for everyone.
            brokenBlocks.put(uuid, 0);
        }

        // Generate mixed surface
        generateMixedSurface();

        // Teleport and give tools
        teleportPlayers();
        // giveToolsToPlayers reads targetBlock, so it has to run after the target is chosen above.
        giveToolsToPlayers();

        Bukkit.getPluginManager().registerEvents(this, plugin);

        String blockName = getBlockName(targetBlock);
        broadcast("§e§lBREAK BLOCKS!");
        broadcast("§7Break §a" + targetAmount + " §7" + blockName + " blocks!");

        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls();

        // Update progress display
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                int broken = brokenBlocks.getOrDefault(uuid, 0);
                String msg = "§e" + broken + "§7/§a" + targetAmount + " §7blocks broken";

                try {
                    // Progress is shown on the action bar through the Spigot API; if that call
                    // throws an exception the same text goes to chat instead.
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(msg));
                } catch (Exception e) {
                    player.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Winners are added live in onBlockBreakEvent, so anyone who had not reached the goal by
        // now is a loser.
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) {
                addLoser(uuid);
            }
        }

        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
            }
        }

        brokenBlocks.clear();
        virtualBreaks.clear();
        // BlockBreakEvent is the only event this class handles, so unregistering that one list
        // detaches it fully.
        BlockBreakEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "break_blocks";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null; // Mixed materials
    }

    private void generateMixedSurface() {
        // With no complete region the surface is left untouched, yet the round still runs and
        // players may find no target at all.
        if (arena.getGameRegion() == null || !arena.getGameRegion().isComplete()) return;

        ArenaRegion region = arena.getGameRegion();
        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();

        // The casts truncate toward zero, so a corner at x = -3.7 gives -3, not -4.
        int minX = (int) Math.min(pos1.getX(), pos2.getX());
        int maxX = (int) Math.max(pos1.getX(), pos2.getX());
        int minZ = (int) Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = (int) Math.max(pos1.getZ(), pos2.getZ());
        // The same lowest-Y calculation is used in onBlockBreakEvent, so the break check targets
        // exactly the layer painted here.
        int y = (int) Math.min(pos1.getY(), pos2.getY());

        Random random = new Random();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Location loc = new Location(pos1.getWorld(), x, y, z);
                Block block = loc.getBlock();

                // Mix blocks - 5% target, rest other materials
                Material newType;
                // Each column is rolled independently: a 20 by 20 region has 400 blocks and about
                // 20 targets on average, though the count can vary, down to zero.
                if (random.nextDouble() < 0.05) {
                    newType = targetBlock;
                } else {
                    // Pick a random non-target block
                    Material candidate;
                    // Redraws until the entry differs from the target, so the target only appears
                    // through the 5% branch above.
                    do {
                        candidate = BLOCKS[random.nextInt(BLOCKS.length)];
                    } while (candidate == null || candidate == targetBlock);
                    newType = candidate;
                }
                block.setType(newType);
            }
        }

        broadcast("§eSurface mixed with different blocks! Find and break §a" + getBlockName(targetBlock) + "§e!");
    }

    private void giveToolsToPlayers() {
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();

                // Give fast diamond tool based on target block
                ItemStack tool;
                // The tool is chosen by substring tests on the target's enum name: OAK_LOG gets an
                // axe, STONE_BRICKS or COBBLESTONE a pickaxe through STONE, DIRT a shovel, and
                // wool falls through to the final pickaxe branch.
                String blockType = targetBlock.name();

                if (blockType.contains("LOG") || blockType.contains("WOOD") || blockType.contains("PLANK")) {
                    tool = new ItemStack(getMaterial("DIAMOND_AXE", "DIAMOND_AXE"));
                } else if (blockType.contains("STONE") || blockType.contains("BRICK") ||
                        blockType.contains("COBBLESTONE") || blockType.contains("TERRACOTTA")) {
                    tool = new ItemStack(getMaterial("DIAMOND_PICKAXE", "DIAMOND_PICKAXE"));
                } else if (blockType.contains("DIRT") || blockType.contains("GRASS") || blockType.contains("SAND")) {
                    tool = new ItemStack(getMaterial("DIAMOND_SHOVEL", "DIAMOND_SPADE"));
                } else {
                    tool = new ItemStack(getMaterial("DIAMOND_PICKAXE", "DIAMOND_PICKAXE"));
                }

                // Add efficiency enchantment and make unbreakable
                ItemMeta meta = tool.getItemMeta();
                if (meta != null) {
                    try {
                        // Efficiency V is added with the level limit ignored; if either call
                        // throws an exception it is swallowed and the tool still gets its display
                        // name.
                        meta.addEnchant(Enchantment.DIG_SPEED, 5, true);
                        meta.setUnbreakable(true);
                    } catch (Exception ignored) {}
                    meta.setDisplayName("§b§lFast Tool");
                    tool.setItemMeta(meta);
                }

                player.getInventory().addItem(tool);
            }
        }
    }

    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Breaks by anyone not alive in this game are left entirely to the server.
        if (!game.getAlivePlayers().contains(uuid)) {
            return;
        }

        Block block = event.getBlock();
        Location loc = block.getLocation();

        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) return;

        // Check if on surface layer
        int surfaceY = (int) Math.min(region.getPos1().getY(), region.getPos2().getY());
        // Blocks above or below the painted layer break normally and are not scored.
        if (loc.getBlockY() != surfaceY) {
            return;
        }

        // Check if in bounds
        if (!region.contains(loc)) {
            return;
        }

        // Cancel real break
        event.setCancelled(true);

        // Already broken?
        if (virtualBreaks.containsKey(loc)) {
            return;
        }

        Material originalType = block.getType();

        // Check if it's the target block
        if (isTargetBlock(originalType)) {
            // Virtual break
            virtualBreaks.put(loc, originalType);
            block.setType(getMaterial("GLASS", "GLASS"));

            // Increment counter
            int count = brokenBlocks.getOrDefault(uuid, 0) + 1;
            brokenBlocks.put(uuid, count);

            player.sendMessage("§a+ Block broken! §7[" + count + "/" + targetAmount + "]");

            // Check win condition
            if (count >= targetAmount && !winners.contains(uuid)) {
                addWinner(uuid);
                player.sendMessage("§a§l✔ You completed the task!");
            }
        }
    }

    /**
     * Matches the target exactly or, when the target is a log, any material whose name contains
     * LOG, so with OAK_LOG a hit on another log type also scores.
     */
    private boolean isTargetBlock(Material material) {
        // Check exact match or similar types for logs
        if (material == targetBlock) return true;

        // For logs, allow any log type
        if (targetBlock.name().contains("LOG") && material.name().contains("LOG")) {
            return true;
        }

        return false;
    }

    private String getBlockName(Material material) {
        // Turns an enum name into chat text, for example STONE_BRICKS becomes "stone bricks".
        return material.name().replace("_", " ").toLowerCase();
    }

    /**
     * Tries the modern name, then the legacy one, then falls back to STONE, so it never returns
     * null.
     */
    private static Material getMaterial(String modernName, String legacyName) {
        try {
            return Material.valueOf(modernName);
        } catch (IllegalArgumentException e) {
            try {
                return Material.valueOf(legacyName);
            } catch (IllegalArgumentException e2) {
                return Material.STONE;
            }
        }
    }

    /**
     * Get the target block type.
     */
    public Material getTargetBlock() {
        // Stays null until start has picked a target.
        return targetBlock;
    }
}
