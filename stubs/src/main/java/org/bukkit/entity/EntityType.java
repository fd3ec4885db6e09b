// Stand-in of the Bukkit API's EntityType: the kinds the plug-in names, plus those the stand-in's own entities are.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ARROW(Arrow.class), SNOWBALL(Snowball.class), FALLING_BLOCK(FallingBlock.class),
    /**
     * Mobs all map to LivingEntity, unlike Bukkit.
     */
    FIREWORK(Firework.class), BAT(LivingEntity.class), CHICKEN(LivingEntity.class), ZOMBIE(LivingEntity.class),
    SKELETON(LivingEntity.class), SPIDER(LivingEntity.class), SNOWMAN(LivingEntity.class), WARDEN(LivingEntity.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
