// Stand-in of WorldEdit's IncompleteRegionException: thrown while a selection corner is missing.
package com.sk89q.worldedit;

public class IncompleteRegionException extends Exception {

    public IncompleteRegionException() {
        super("Make a region selection first.");
    }
}
