// Stand-in of the Bukkit API's FallingBlock: it does not fall by itself; the console moves it or hits with it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;

public class FallingBlock extends Entity {
    private final Material material;
    private boolean dropItem = true;
    private boolean hurtEntities;

    public FallingBlock(Location location, Material material) {
        super(location, EntityType.FALLING_BLOCK);
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Stored only; no block ever lands here.
     */
    public void setDropItem(boolean drop) {
        dropItem = drop;
    }

    public void setHurtEntities(boolean hurt) {
        hurtEntities = hurt;
    }
}
