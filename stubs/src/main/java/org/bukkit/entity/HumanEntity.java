// Stand-in of the Bukkit API's HumanEntity: what clicks in an inventory (always a Player here).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(Location location, EntityType type, UUID uuid) {
        super(location, type, uuid);
    }
}
