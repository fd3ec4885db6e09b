// Stand-in of the Bukkit API's LivingEntity: health and potion effects held in memory; mobs have no AI.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private double health = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean ai = true;

    public LivingEntity(Location location, EntityType type) {
        super(location, type);
    }

    protected LivingEntity(Location location, EntityType type, UUID uuid) {
        super(location, type, uuid);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        // Always 20 here; Bukkit gives each type its own maximum.
        return 20;
    }

    /** Lowers health with no event; at 0 the entity dies (a mob is removed). */
    public void applyDamage(double damage) {
        health -= damage;
        if (health <= 0) die();
    }

    protected void die() {
        remove();
    }

    /** Fires EntityPotionEffectEvent (cause PLUGIN); the effect replaces any of its type unless cancelled. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect, EntityPotionEffectEvent.Cause.PLUGIN,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED, true);
        getWorld().getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    /** Spawns the projectile at this entity's location with this entity as its shooter. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        // Launched from 1.5 above the feet with no velocity, where Bukkit launches from the eyes
        // along the facing.
        T projectile = getWorld().spawn(getLocation().add(0, 1.5, 0), type);
        projectile.setShooter(this);
        return projectile;
    }
}
