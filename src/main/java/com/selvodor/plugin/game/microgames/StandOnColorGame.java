/*
 * Runs a microgame where players must end the round standing on wool of a colour announced in
 * chat, while hits push others around without damage. start picks a random target from sixteen
 * wool colours, paints the region's lowest layer with one or two target blocks among random other
 * colours, teleports players and starts the timer. end checks the block under each online alive
 * player once, making matches winners and everyone else losers. Wool is written and read through
 * reflection, trying the block data API first and legacy data values when that fails.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.utils.MessageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Stand on Color - Find and stand on the wool color announced in chat
 * Players can knock each other off the correct color
 */
public class StandOnColorGame extends Microgame implements Listener {

    /**
     * Chosen once per start; generation, the announcements and the final check all compare against
     * it.
     */
    private ColoredBlock targetColor;
    private final List<ColoredBlock> availableColors;

    /**
     * Simple colored block info
     */
    private static class ColoredBlock {
        /**
         * The 0 to 15 value is written and compared on the legacy path; the name is turned into a
         * block id for the block data path.
         */
        byte data; // Wool color data value
        String name;

        ColoredBlock(byte data, String name) {
            this.data = data;
            this.name = name;
        }
    }

    public StandOnColorGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.availableColors = new ArrayList<>();

        // Add wool colors with their legacy data values
        addColor(0, "White");
        addColor(1, "Orange");
        addColor(2, "Magenta");
        addColor(3, "Light Blue");
        addColor(4, "Yellow");
        addColor(5, "Lime");
        addColor(6, "Pink");
        addColor(7, "Gray");
        addColor(8, "Light Gray");
        addColor(9, "Cyan");
        addColor(10, "Purple");
        addColor(11, "Blue");
        addColor(12, "Brown");
        addColor(13, "Green");
        addColor(14, "Red");
        addColor(15, "Black");

        plugin.log("§aStandOnColorGame: Initialized with " + availableColors.size() + " wool colors");
    }

    private void addColor(int data, String name) {
        availableColors.add(new ColoredBlock((byte) data, name));
    }

    @Override
    public void start() {
        if (availableColors.isEmpty()) {
            plugin.log("§cERROR: No colors available for StandOnColorGame!");
            return;
        }

        // Pick random target color
        Random random = new Random();
        targetColor = availableColors.get(random.nextInt(availableColors.size()));

        // Generate complex surface
        generateComplexMixedColorSurface();

        // Teleport players to game region
        teleportPlayers();

        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Allow PVP - players can knock each other off
        broadcast(plugin.getMessageManager().getMessage("microgames.stand-on-color",
                MessageManager.createReplacements("color", targetColor.name.toLowerCase())));
        broadcast("§7PVP enabled! Knock others off the correct color!");

        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls(); // Prevent death
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Determine winners by the block each player stands on
        for (UUID playerId : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(playerId);
            // Offline players are skipped and end up neither winner nor loser.
            if (player == null) continue;

            // The result depends only on where each player is when end runs; a player in the air
            // above the right block reads air and loses.
            Block blockBelow = player.getLocation().clone().subtract(0, 1, 0).getBlock();

            if (isCorrectColor(blockBelow)) {
                addWinner(playerId);
            } else {
                addLoser(playerId);
            }
        }

        // Unregister events
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    /**
     * Prevent death on PVP - just knock players around
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getDamager() instanceof Player)) return;

        Player victim = (Player) event.getEntity();
        Player damager = (Player) event.getDamager();

        // Both must be in the game
        if (!game.getAlivePlayers().contains(victim.getUniqueId())) return;
        if (!game.getAlivePlayers().contains(damager.getUniqueId())) return;

        // Prevent death
        event.setDamage(0);

        // Apply knockback
        Vector direction = victim.getLocation().toVector()
                .subtract(damager.getLocation().toVector())
                .normalize()
                .multiply(1.2)
                .setY(0.3);
        victim.setVelocity(direction);

        // Hit sound
        playSound(victim, "HURT_FLESH", 0.5f, 1.0f);
    }

    @Override
    public String getName() {
        return "stand_on_color";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null; // Multiple colors used
    }

    /**
     * Generate complex mixed-color surface
     * Mix of target color and distractor colors all over the map,
     * with very few correct blocks
     */
    private void generateComplexMixedColorSurface() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) return;

        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();

        int minX = (int) Math.min(pos1.getX(), pos2.getX());
        int maxX = (int) Math.max(pos1.getX(), pos2.getX());
        int minZ = (int) Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = (int) Math.max(pos1.getZ(), pos2.getZ());
        int y = (int) Math.min(pos1.getY(), pos2.getY());

        Random random = new Random();
        // Counts every block of the floor layer, corners inclusive.
        int totalBlocks = (maxX - minX + 1) * (maxZ - minZ + 1);

        // Create list of all positions
        List<Location> allPositions = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                allPositions.add(new Location(pos1.getWorld(), x, y, z));
            }
        }

        // Shuffle positions for random placement
        Collections.shuffle(allPositions, random);

        // Place only EXACTLY 1-2 blocks of correct color (hard to find!)
        int maxCorrectBlocks = Math.min(2, Math.max(1, totalBlocks / 10)); // Only 1-2 blocks max!
        int correctBlocksPlaced = 0;

        // Fill all positions randomly
        for (Location loc : allPositions) {
            Block block = loc.getBlock();

            ColoredBlock color;
            if (correctBlocksPlaced >= maxCorrectBlocks) {
                // After we have enough correct blocks, all others are wrong
                do {
                    color = availableColors.get(random.nextInt(availableColors.size()));
                } while (color.name.equals(targetColor.name) && availableColors.size() > 1);
            } else {
                // Place correct color
                color = targetColor;
                correctBlocksPlaced++;
            }

            setWoolBlock(block, color);
        }

        broadcast("§e§lFind the correct wool color!");
        broadcast("§7Hint: §e" + targetColor.name.toUpperCase() + " §7wool!");
        // maxCorrectBlocks never exceeds the number of positions, so this always reports 1 or 2.
        broadcast("§c§lWARNING: Only " + correctBlocksPlaced + " correct block(s)!");
    }

    /**
     * Set block to wool of the given color
     * Uses block data where available, legacy data values otherwise
     */
    private void setWoolBlock(Block block, ColoredBlock color) {
        // Modern method (block data)
        try {
            // "Light Gray" becomes light_gray_wool, the id passed to Bukkit.createBlockData.
            String materialName = color.name.replace(" ", "_").toLowerCase() + "_wool";
            // If either method is missing or the id is rejected, the exception drops to the legacy
            // path below.
            Method createBlockData = Bukkit.class.getMethod("createBlockData", String.class);
            Object blockData = createBlockData.invoke(null, materialName);
            
            Method setBlockData = block.getClass().getMethod("setBlockData", Class.forName("org.bukkit.block.data.BlockData"));
            setBlockData.invoke(block, blockData);
        } catch (Exception e1) {
            // Legacy method (data values)
            try {
                // The legacy path sets the wool material first, then writes the colour byte with
                // setData, or through BlockState.setRawData when setData is not found.
                block.setType(getMaterial("WOOL", "WOOL"));
                
                try {
                    Method setData = block.getClass().getMethod("setData", byte.class);
                    setData.invoke(block, color.data);
                } catch (Exception e2) {
                    BlockState state = block.getState();
                    Method setRawData = state.getClass().getMethod("setRawData", byte.class);
                    setRawData.invoke(state, color.data);
                    // update(true, false) forces the state onto the block without a physics
                    // update.
                    state.update(true, false);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Check if block is the correct color
     */
    private boolean isCorrectColor(Block block) {
        // Modern check
        try {
            Method getBlockData = block.getClass().getMethod("getBlockData");
            Object blockData = getBlockData.invoke(block);
            Method getAsString = blockData.getClass().getMethod("getAsString");
            String dataStr = (String) getAsString.invoke(blockData);
            
            // The minecraft: prefix keeps a shorter id from matching a longer one:
            // minecraft:gray_wool is not a substring of minecraft:light_gray_wool.
            String targetMat = "minecraft:" + targetColor.name.replace(" ", "_").toLowerCase() + "_wool";
            if (dataStr.contains(targetMat)) return true;
            return false;
        } catch (Exception modernEx) {
            // Legacy check
            try {
                Method getData = block.getClass().getMethod("getData");
                byte data = (byte) getData.invoke(block);
                // Without the block data API, the block's legacy data byte is compared with the
                // target's 0 to 15 value.
                return data == targetColor.data;
            } catch (Exception legacyEx) {
                 try {
                    BlockState state = block.getState();
                    Method getRawData = state.getClass().getMethod("getRawData");
                    byte data = (byte) getRawData.invoke(state);
                    return data == targetColor.data;
                } catch (Exception e) {
                    // If every lookup fails, the block counts as wrong and the player loses.
                    return false;
                }
            }
        }
    }

    /**
     * Tries the modern name, then the legacy name, and returns STONE when neither exists as a
     * Material constant.
     */
    private static Material getMaterial(String modern, String legacy) {
        try {
            return Material.valueOf(modern);
        } catch (IllegalArgumentException e) {
            try {
                return Material.valueOf(legacy);
            } catch (IllegalArgumentException e2) {
                return Material.STONE;
            }
        }
    }
}
