// Stand-in of the Bukkit API's EntityPotionEffectEvent, fired when a potion effect is added to a living entity.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;

    /**
     * Unlike Bukkit, which keeps the cause, action and override, this stub ignores them and has no
     * getters for them, nor getOldEffect or getNewEffect.
     */
    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause, Action action, boolean override) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
    }

    public PotionEffectType getModifiedType() {
        return (newEffect == null ? oldEffect : newEffect).getType();
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum Cause {
        PLUGIN
    }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }
}
