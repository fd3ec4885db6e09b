// Stand-in of WorldEdit's LocalSession: one player's two selection corners and their world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

public class LocalSession {

    private World world;
    private final BlockVector3[] corners = new BlockVector3[2];

    /** Sets corner 0 (pos1) or 1 (pos2); used by the WorldEdit stand-in's commands. */
    public void setCorner(String worldName, int index, BlockVector3 pos) {
        world = new World(worldName);
        corners[index] = pos;
    }

    public World getSelectionWorld() {
        return world;
    }

    /**
     * The world argument is ignored here; WorldEdit throws for another world.
     */
    public Region getSelection(World world) throws IncompleteRegionException {
        if (corners[0] == null || corners[1] == null) throw new IncompleteRegionException();
        return new Region(corners[0], corners[1]);
    }
}
