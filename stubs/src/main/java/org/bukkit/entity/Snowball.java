// Stand-in of the Bukkit API's Snowball.
package org.bukkit.entity;

import org.bukkit.Location;

public class Snowball extends Projectile {
    public Snowball(Location location) {
        super(location, EntityType.SNOWBALL);
    }
}
