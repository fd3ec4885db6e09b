/*
 * Snapshots every block inside a complete ArenaRegion and writes the snapshot back on request.
 * capture records the material plus block state for each coordinate and marks the structure as
 * captured. restore walks the stored entries in the same order, reapplies them and then runs the
 * callback. Block state is read and written through reflection: the block-data string API is used
 * when Block exposes it, and a single legacy data byte is used otherwise.
 */
package com.selvodor.plugin.arena;

import com.selvodor.plugin.SelvodorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class ArenaStructure {

    /**
     * LinkedHashMap keeps the capture order (x outermost, then y, then z), and restore replays
     * entries in that order.
     */
    private final Map<BlockCoordinate, BlockStateData> blockStates = new LinkedHashMap<>();
    private boolean captured = false;
    private int blocksPerTick = 400;

    public boolean isCaptured() {
        return captured;
    }

    /**
     * Clamps the value into 100..2000: 50 becomes 100, 5000 becomes 2000 and 400 stays 400.
     */
    public void setBlocksPerTick(int blocksPerTick) {
        this.blocksPerTick = Math.max(100, Math.min(2000, blocksPerTick));
    }

    public void capture(ArenaRegion region) {
        // Old entries are dropped and the flag is reset first. An incomplete region therefore
        // leaves the structure empty and uncaptured rather than holding a stale snapshot.
        blockStates.clear();
        captured = false;

        if (region == null || !region.isComplete()) {
            return;
        }

        World world = region.getWorld();
        // Stores one entry per block, inclusive on every axis: a region 10 wide, 5 tall and 10
        // deep yields 500 entries.
        for (int x = region.getMinX(); x <= region.getMaxX(); x++) {
            for (int y = region.getMinY(); y <= region.getMaxY(); y++) {
                for (int z = region.getMinZ(); z <= region.getMaxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    blockStates.put(new BlockCoordinate(world.getName(), x, y, z), new BlockStateData(block));
                }
            }
        }

        captured = true;
    }

    public void restore(SelvodorPlugin plugin, ArenaRegion region, Runnable callback) {
        // The callback still runs when there is nothing to restore, so callers waiting on it
        // continue even then.
        if (!captured || region == null || !region.isComplete()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        for (Map.Entry<BlockCoordinate, BlockStateData> entry : blockStates.entrySet()) {
            BlockCoordinate coord = entry.getKey();
            // Each entry's world is looked up by its stored name. Blocks whose world is not loaded
            // are skipped instead of failing the whole restore.
            World world = Bukkit.getWorld(coord.worldName);
            if (world == null) {
                continue;
            }

            Block block = world.getBlockAt(coord.x, coord.y, coord.z);
            entry.getValue().applyTo(block);
        }

        if (callback != null) {
            callback.run();
        }
    }

    private static class BlockCoordinate {
        private final String worldName;
        private final int x;
        private final int y;
        private final int z;

        private BlockCoordinate(String worldName, int x, int y, int z) {
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Keeps the material together with either a block-data string or, when that string could not
     * be read, a legacy data byte.
     */
    private static class BlockStateData {
        private final Material material;
        private final byte legacyData;
        private final String modernBlockDataString;

        private BlockStateData(Block block) {
            this.material = block.getType();

            String dataStr = null;
            try {
                // The lookup is reflective so the class works whether or not Block has
                // getBlockData. Any failure leaves the string null, which selects the legacy path.
                Method getBlockData = Block.class.getMethod("getBlockData");
                Object blockData = getBlockData.invoke(block);
                Method getAsString = blockData.getClass().getMethod("getAsString");
                dataStr = (String) getAsString.invoke(blockData);
            } catch (Exception ignored) {
            }
            this.modernBlockDataString = dataStr;

            byte data = 0;
            // The legacy byte is read only when no block-data string was obtained. It stays 0 if
            // both the reflective and the direct getData calls fail.
            if (dataStr == null) {
                try {
                    Method getData = Block.class.getMethod("getData");
                    data = (Byte) getData.invoke(block);
                } catch (Exception e) {
                    try {
                        data = block.getData();
                    } catch (Exception ignored) {
                    }
                }
            }
            this.legacyData = data;
        }

        public void applyTo(Block block) {
            // The material is set first, and the stored state is then layered on top of it.
            block.setType(material);

            if (modernBlockDataString != null) {
                try {
                    Method createBlockData = Bukkit.class.getMethod("createBlockData", String.class);
                    Object blockData = createBlockData.invoke(null, modernBlockDataString);
                    Method setBlockData;
                    try {
                        // The two-argument form is called with false to skip physics updates.
                        // Where only the one-argument form exists, that form is used instead.
                        setBlockData = Block.class.getMethod("setBlockData", Class.forName("org.bukkit.block.data.BlockData"), boolean.class);
                        setBlockData.invoke(block, blockData, false);
                    } catch (NoSuchMethodException ex) {
                        setBlockData = Block.class.getMethod("setBlockData", Class.forName("org.bukkit.block.data.BlockData"));
                        setBlockData.invoke(block, blockData);
                    }
                } catch (Exception ignored) {
                }
                // Returning here keeps the legacy byte from being applied after a block-data
                // string. Failures in either path are swallowed, leaving only the material set.
                return;
            }

            try {
                Method setData = Block.class.getMethod("setData", byte.class);
                setData.invoke(block, legacyData);
            } catch (Exception ignored) {
            }
        }
    }
}
