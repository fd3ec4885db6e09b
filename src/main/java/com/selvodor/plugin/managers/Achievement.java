/*
 * Defines the fixed set of achievements. Each has a display name, description, icon material name,
 * numeric threshold and the statistic it measures. The manager compares a player's statistic of
 * that type with the threshold. Menus turn the icon name into a Material through getMaterial,
 * which substitutes a fallback when the running server does not know the name.
 */
package com.selvodor.plugin.managers;

import org.bukkit.Material;

public enum Achievement {

    // Firsts
    FIRST_GAME("First Timer", "Play your first game", "COMPASS", 1, AchievementType.GAMES_PLAYED),
    FIRST_WIN("Victory!", "Win your first game", "DIAMOND", 1, AchievementType.GAMES_WON),
    FIRST_MICROGAME("Mini Master", "Win your first microgame", "EMERALD", 1, AchievementType.MICROGAMES_WON),

    // Games milestones
    GAMES_10("Getting Started", "Play 10 games", "PAPER", 10, AchievementType.GAMES_PLAYED),
    GAMES_50("Dedicated Player", "Play 50 games", "BOOK", 50, AchievementType.GAMES_PLAYED),
    GAMES_100("Veteran", "Play 100 games", "ENCHANTED_BOOK", 100, AchievementType.GAMES_PLAYED),
    GAMES_500("Selvodor Legend", "Play 500 games", "NETHER_STAR", 500, AchievementType.GAMES_PLAYED),

    // Wins milestones
    WINS_5("Rising Star", "Win 5 games", "GOLD_INGOT", 5, AchievementType.GAMES_WON),
    WINS_25("Champion", "Win 25 games", "DIAMOND", 25, AchievementType.GAMES_WON),
    WINS_50("Master", "Win 50 games", "DIAMOND_BLOCK", 50, AchievementType.GAMES_WON),
    WINS_100("Grandmaster", "Win 100 games", "BEACON", 100, AchievementType.GAMES_WON),

    // Points
    POINTS_100("Point Collector", "Earn 100 total points", "GOLD_NUGGET", 100, AchievementType.POINTS),
    POINTS_500("Point Hoarder", "Earn 500 total points", "GOLD_INGOT", 500, AchievementType.POINTS),
    POINTS_1000("Point Master", "Earn 1000 total points", "GOLD_BLOCK", 1000, AchievementType.POINTS),
    POINTS_5000("Point Legend", "Earn 5000 total points", "DRAGON_EGG", 5000, AchievementType.POINTS),

    // Microgames
    MICRO_10("Micro Winner", "Win 10 microgames", "EMERALD", 10, AchievementType.MICROGAMES_WON),
    MICRO_50("Micro Expert", "Win 50 microgames", "DIAMOND", 50, AchievementType.MICROGAMES_WON),
    MICRO_100("Micro Master", "Win 100 microgames", "NETHER_STAR", 100, AchievementType.MICROGAMES_WON),

    // Win rate
    WINRATE_25("Consistent", "Achieve 25% win rate (min 20 games)", "PAPER", 25, AchievementType.WIN_RATE),
    WINRATE_50("Skilled", "Achieve 50% win rate (min 20 games)", "GOLD_INGOT", 50, AchievementType.WIN_RATE),
    WINRATE_75("Elite", "Achieve 75% win rate (min 20 games)", "DIAMOND", 75, AchievementType.WIN_RATE);

    private final String name;
    private final String description;
    /**
     * Stored as a name rather than a Material, so a name absent from the server's Material enum
     * fails only when getMaterial runs, not when this enum loads.
     */
    private final String iconMaterial;
    /**
     * The threshold uses the unit of the type: a count for games, wins and microgames, and total
     * points for POINTS. For WIN_RATE it is compared directly with the stats' win rate (25, 50,
     * 75), alongside the 20-game minimum the manager enforces. Every value is at least 1, so the
     * manager's progress division never divides by zero.
     */
    private final int requirement;
    private final AchievementType type;

    Achievement(String name, String description, String iconMaterial, int requirement, AchievementType type) {
        this.name = name;
        this.description = description;
        this.iconMaterial = iconMaterial;
        this.requirement = requirement;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconMaterial() {
        return iconMaterial;
    }

    public int getRequirement() {
        return requirement;
    }

    public AchievementType getType() {
        return type;
    }

    public Material getMaterial() {
        try {
            // Material.valueOf throws IllegalArgumentException for an unknown name, which sends
            // the lookup to the fallback.
            return Material.valueOf(iconMaterial);
        } catch (IllegalArgumentException e) {
            return getMaterialFallback();
        }
    }

    private Material getMaterialFallback() {
        // Only two icons have a named substitute; any other unresolved name shows as paper.
        switch (iconMaterial) {
            case "ENCHANTED_BOOK":
                return Material.valueOf("BOOK");
            case "DRAGON_EGG":
                return Material.valueOf("NETHER_STAR");
            default:
                return Material.PAPER;
        }
    }

    public enum AchievementType {
        GAMES_PLAYED,
        GAMES_WON,
        POINTS,
        MICROGAMES_WON,
        WIN_RATE
    }
}
