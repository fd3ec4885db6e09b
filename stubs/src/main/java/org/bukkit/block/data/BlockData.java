// Stand-in of the Bukkit API's BlockData: a block's material only, written as "minecraft:<id>".
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * No block states in brackets, unlike Bukkit.
     */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase();
    }
}
