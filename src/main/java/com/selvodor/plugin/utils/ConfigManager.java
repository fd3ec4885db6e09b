/*
 * Wraps the plugin's YAML configuration with typed getters, each reading one key and supplying a
 * built-in default when the key is missing. The FileConfiguration is cached in a field at
 * construction, so reload must run before the getters see edits to the file. Some numeric getters
 * clamp the value with Math.max so a too-small setting cannot drive setup or microgame logic below
 * a floor, while others pass the raw number through. The scoreboard getters translate '&' color
 * codes into section-sign codes before returning.
 */
package com.selvodor.plugin.utils;

import com.selvodor.plugin.SelvodorPlugin;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    
    private final SelvodorPlugin plugin;
    /**
     * Not final because reload swaps in the fresh configuration object.
     */
    private FileConfiguration config;

    public ConfigManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public void reload() {
        // Order matters: the plugin reloads first and only then is the new object fetched; reading
        // getConfig before reloadConfig would keep the stale values.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    public int getMinPlayers() {
        // Returned as configured with no clamping, unlike the setup and microgame getters below;
        // nothing here checks that it is at most getMaxPlayers.
        return config.getInt("settings.min-players", 2);
    }

    public int getMaxPlayers() {
        return config.getInt("settings.max-players", 16);
    }

    public int getCountdown() {
        return config.getInt("settings.countdown", 30);
    }

    public int getRounds() {
        return config.getInt("settings.rounds", 6);
    }

    public int getMicrogameDuration() {
        return config.getInt("settings.microgame-duration", 15);
    }

    public int getBossGameDuration() {
        return config.getInt("settings.boss-game-duration", 60);
    }

    public int getPointsPerWin() {
        return config.getInt("settings.points-per-win", 2);
    }

    public int getBossGamePoints() {
        return config.getInt("settings.boss-game-points", 3);
    }

    /** Minimum region size in blocks for setup. */
    public int getMinRegionSize() {
        // Floor of 1: a configured 0 or -5 becomes 1, while 20 stays 20.
        return Math.max(1, config.getInt("setup.min-region-size", 15));
    }

    /** Delay in seconds before the setup hint is shown. */
    public int getSetupHintDelaySeconds() {
        return Math.max(0, config.getInt("setup.hint-delay-seconds", 25));
    }

    /** Number of blocks used by the "Build Up" microgame. */
    public int getBuildUpBlocks() {
        return Math.max(1, config.getInt("microgames.build-up.blocks", 16));
    }

    /** Platform margin in blocks for Bow Spleef. */
    public int getBowSpleefMargin() {
        return Math.max(0, config.getInt("microgames.bow-spleef.platform-margin", 8));
    }

    /** Ticks between anvil showers in Dodge the Anvils. */
    public int getDodgeAnvilsBurstInterval() {
        // Floor of 1 tick keeps the interval positive; a configured 0 becomes 1.
        return Math.max(1, config.getInt("microgames.dodge-anvils.burst-interval-ticks", 1));
    }

    /** Total anvils per burst. */
    public int getDodgeAnvilsPerBurst() {
        return Math.max(0, config.getInt("microgames.dodge-anvils.anvils-per-burst", 45));
    }

    public int getDodgeAnvilsCenterPerBurst() {
        return Math.max(0, config.getInt("microgames.dodge-anvils.center-anvils-per-burst", 25));
    }

    public int getDodgeAnvilsCornerPerBurst() {
        return Math.max(0, config.getInt("microgames.dodge-anvils.corner-anvils-per-burst", 6));
    }

    /** Maximum anvil lifetime in ticks. */
    public int getDodgeAnvilsMaxLifetime() {
        // Floor of 10 ticks: a setting of 5 returns 10, while the default 55 passes through.
        return Math.max(10, config.getInt("microgames.dodge-anvils.max-lifetime-ticks", 55));
    }

    /** Maximum number of anvils alive at once. */
    public int getDodgeAnvilsMaxAlive() {
        // Floor of 20: a configured cap of 10 is raised to 20.
        return Math.max(20, config.getInt("microgames.dodge-anvils.max-alive", 500));
    }

    /**
     * The integration toggles under hooks all default to true, so an absent key leaves that
     * integration enabled.
     */
    public boolean isPlaceholderAPIEnabled() {
        return config.getBoolean("hooks.placeholderapi", true);
    }

    public boolean isWorldGuardEnabled() {
        return config.getBoolean("hooks.worldguard", true);
    }

    public boolean isWorldEditEnabled() {
        return config.getBoolean("hooks.worldedit", true);
    }

    public boolean isLuckPermsEnabled() {
        return config.getBoolean("hooks.luckperms", true);
    }

    public boolean isDecentHologramsEnabled() {
        return config.getBoolean("hooks.decentholograms", true);
    }

    public boolean isCyberLevelsEnabled() {
        return config.getBoolean("hooks.cyberlevels", true);
    }

    public String getDatabaseType() {
        return config.getString("database.type", "sqlite");
    }

    public String getMySQLHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("database.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("database.mysql.database", "selvodor");
    }

    public String getMySQLUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getMySQLPassword() {
        return config.getString("database.mysql.password", "password");
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }
    
    // Double points event settings
    public boolean isDoublePointsEventEnabled() {
        return config.getBoolean("double-points-event.enabled", true);
    }
    
    public double getDoublePointsChance() {
        // Read as a raw double with no range check; 0.20 is only the default.
        return config.getDouble("double-points-event.chance", 0.20);
    }
    
    public double getDoublePointsMultiplier() {
        return config.getDouble("double-points-event.multiplier", 2.0);
    }

    public boolean isScoreboardEnabled() {
        return config.getBoolean("scoreboard.enabled", true);
    }

    public String getScoreboardTitle() {
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("scoreboard.title", "&6\ud83c\udfc6 &b&lMinerWare"));
    }

    public String getScoreboardServerIP() {
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("scoreboard.server-ip", "your-server.net"));
    }

    public String getScoreboardColor(String key) {
        // Each missing color key falls back to &b, translated to its section-sign form.
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("scoreboard.colors." + key, "&b"));
    }

    public String getScoreboardLine(String key) {
        // Falls back to the key itself, so a missing scoreboard.lines.foo entry displays foo.
        return ChatColor.translateAlternateColorCodes('&',
                config.getString("scoreboard.lines." + key, key));
    }

    /**
     * Returns the currently cached object; after reload this is the new instance, so callers
     * holding an older reference keep the old values.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
