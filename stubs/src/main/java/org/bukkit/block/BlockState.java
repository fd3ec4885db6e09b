// Stand-in of the Bukkit API's BlockState: a block's type captured, put back by update(true).
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Material getType() {
        return type;
    }

    /** Puts the captured type back if the block still has it, or always when forced. */
    public boolean update(boolean force) {
        if (!force && block.getType() != type) return false;
        block.setType(type);
        return true;
    }

    /**
     * applyPhysics is ignored here, unlike Bukkit.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        return update(force);
    }
}
