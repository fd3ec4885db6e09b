/*
 * Starts and stops the whole plugin. On enable it reads config and messages, then opens the
 * database and stops early if that fails. After that it builds the managers, registers listeners
 * and commands, and attaches each optional integration whose plugin is running. Other classes
 * reach each manager through the getters here, which return null for anything onEnable never got
 * to. On disable it ends games and saves data, and only touches the parts that were actually
 * built.
 */
package com.selvodor.plugin;

import com.selvodor.plugin.commands.LeaderboardCommand;
import com.selvodor.plugin.commands.SelvodorCommand;
import com.selvodor.plugin.gui.SetupGUI;
import com.selvodor.plugin.hooks.CyberLevelsHook;
import com.selvodor.plugin.hooks.HeadDatabaseHook;
import com.selvodor.plugin.hooks.PlaceholderHook;
import com.selvodor.plugin.hooks.WorldEditHook;
import com.selvodor.plugin.hooks.WorldGuardHook;
import com.selvodor.plugin.hooks.ZHeadHook;
import com.selvodor.plugin.listeners.BlockBreakListener;
import com.selvodor.plugin.listeners.BlockPlaceListener;
import com.selvodor.plugin.listeners.EntityDamageListener;
import com.selvodor.plugin.listeners.GUIClickListener;
import com.selvodor.plugin.listeners.PlayerJoinListener;
import com.selvodor.plugin.managers.AchievementManager;
import com.selvodor.plugin.managers.ArenaManager;
import com.selvodor.plugin.managers.DatabaseManager;
import com.selvodor.plugin.managers.GameManager;
import com.selvodor.plugin.managers.HologramManager;
import com.selvodor.plugin.managers.ScoreboardManager;
import com.selvodor.plugin.managers.StatsManager;
import com.selvodor.plugin.utils.ConfigManager;
import com.selvodor.plugin.utils.MessageManager;
import com.selvodor.plugin.utils.UpdateChecker;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server loads. onEnable builds the managers in dependency order and connects them
 * to the host; onDisable stops games and saves everything.
 */
public class SelvodorPlugin extends JavaPlugin {

    /**
     * Every field is null until onEnable assigns it. After the early return at the database check,
     * all managers from statsManager on stay null.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private StatsManager statsManager;
    private AchievementManager achievementManager;
    private HologramManager hologramManager;
    private ArenaManager arenaManager;
    private GameManager gameManager;
    private ScoreboardManager scoreboardManager;
    private SetupGUI setupGUI;
    /**
     * These two hooks stay null when their integration is switched off in config or the plugin is
     * not running, so callers of their getters must check for null.
     */
    private CyberLevelsHook cyberLevelsHook;
    private WorldEditHook worldEditHook;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // The default config must be written before ConfigManager is built. This call copies
        // config.yml out of the jar only when the data folder lacks one, so a server's own file is
        // never overwritten.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);

        databaseManager = new DatabaseManager(this);
        // disablePlugin makes the server call onDisable, so onDisable has to cope with the
        // managers that were never built. The return also keeps any listener or command from being
        // registered.
        if (!databaseManager.initialize()) {
            getLogger().severe("Selvodor cannot run without its database. Disabling the plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        statsManager = new StatsManager(this);
        achievementManager = new AchievementManager(this);
        // Holograms come before arenas: loadArenas and loadLeaderboards both use them.
        hologramManager = new HologramManager(this);
        hologramManager.initialize();
        arenaManager = new ArenaManager(this);
        arenaManager.loadArenas();
        gameManager = new GameManager(this);
        scoreboardManager = new ScoreboardManager(this);
        hologramManager.loadLeaderboards();

        PluginManager pm = getServer().getPluginManager();
        // The same SetupGUI instance both receives events and is handed out by getSetupGUI, so GUI
        // state set through the getter is seen by its event handlers.
        setupGUI = new SetupGUI(this);
        pm.registerEvents(setupGUI, this);
        pm.registerEvents(new BlockBreakListener(this), this);
        pm.registerEvents(new BlockPlaceListener(this), this);
        pm.registerEvents(new EntityDamageListener(this), this);
        pm.registerEvents(new GUIClickListener(this), this);
        pm.registerEvents(new PlayerJoinListener(this), this);

        SelvodorCommand selvodorCommand = new SelvodorCommand(this);
        // Both command names must be declared in plugin.yml, because getCommand returns null for
        // an undeclared name and this line would then fail.
        getCommand("selvodor").setExecutor(selvodorCommand);
        getCommand("selvodor").setTabCompleter(selvodorCommand);
        LeaderboardCommand leaderboardCommand = new LeaderboardCommand(this);
        getCommand("leaderboard").setExecutor(leaderboardCommand);
        getCommand("leaderboard").setTabCompleter(leaderboardCommand);

        // The config switch is tested first, so hasPlugin and its "not found" log line only run
        // for integrations that are switched on. A disabled integration logs nothing.
        if (configManager.isCyberLevelsEnabled() && hasPlugin("CyberLevels")) {
            cyberLevelsHook = new CyberLevelsHook(this);
        }
        if (configManager.isWorldEditEnabled() && hasPlugin("WorldEdit")) {
            worldEditHook = new WorldEditHook(this);
        }
        if (configManager.isWorldGuardEnabled() && hasPlugin("WorldGuard")) {
            new WorldGuardHook(this).initialize();
        }
        if (configManager.isPlaceholderAPIEnabled() && hasPlugin("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
            log("PlaceholderAPI found! Placeholders registered.");
        }
        // HeadDatabase and zHead have no config switch and attach whenever their plugin is
        // running. These four hooks are not kept in fields.
        if (hasPlugin("HeadDatabase")) {
            new HeadDatabaseHook(this).initialize();
        }
        if (hasPlugin("zHead")) {
            new ZHeadHook(this).initialize();
        }

        // The leaderboard holograms refresh once a minute.
        getServer().getScheduler().runTaskTimer(this, () -> hologramManager.updateLeaderboards(), 1200L, 1200L);

        updateChecker = new UpdateChecker(this);
        updateChecker.checkForUpdates();

        log("Selvodor v" + getDescription().getVersion() + " enabled with "
                + arenaManager.getArenas().size() + " arena(s)!");
    }

    @Override
    public void onDisable() {
        // gameManager is null when onEnable stopped early at the database.
        if (gameManager != null) {
            // statsManager and hologramManager are assigned before gameManager in onEnable, so
            // they are non-null whenever gameManager is.
            gameManager.stopAllGames();
            statsManager.saveAllStats();
            hologramManager.removeAllHolograms();
        }
        // databaseManager exists even when initialize failed. close then returns at once if no
        // connection was ever opened.
        if (databaseManager != null) {
            databaseManager.close();
        }
        log("Selvodor disabled.");
    }

    private boolean hasPlugin(String name) {
        // A plugin that is installed but not enabled, for example one that failed to start, counts
        // as missing here.
        if (getServer().getPluginManager().isPluginEnabled(name)) {
            return true;
        }
        log(name + " not found, integration disabled.");
        return false;
    }

    public void log(String message) {
        getLogger().info(message);
    }

    /**
     * Calling this before onEnable assigns configManager would throw. The debug setting is read on
     * every call.
     */
    public void debug(String message) {
        if (configManager.isDebugEnabled()) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public SetupGUI getSetupGUI() {
        return setupGUI;
    }

    public CyberLevelsHook getCyberLevelsHook() {
        return cyberLevelsHook;
    }

    public WorldEditHook getWorldEditHook() {
        return worldEditHook;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
