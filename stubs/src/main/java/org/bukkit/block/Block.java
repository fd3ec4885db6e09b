// Stand-in of the Bukkit API's Block: a view of one position of a stand-in World.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * A position in a World whose type reads and writes go straight to that world's map, so two Blocks
 * for one position see the same changes.
 */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    /** No block data values on this server. */
    public byte getData() {
        return 0;
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    public void setBlockData(BlockData data) {
        setType(data.getMaterial());
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial());
    }

    public BlockState getState() {
        return new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block && ((Block) o).world == world && ((Block) o).x == x && ((Block) o).y == y && ((Block) o).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
