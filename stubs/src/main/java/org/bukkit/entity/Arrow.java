// Stand-in of the Bukkit API's Arrow.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends Projectile {
    public Arrow(Location location) {
        super(location, EntityType.ARROW);
    }
}
