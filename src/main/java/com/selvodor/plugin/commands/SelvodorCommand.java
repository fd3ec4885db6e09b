/*
 * Parses the first argument of /selvodor in lower case and hands it to one private handler per
 * subcommand. menu/gui and leaderboard/lb are aliases, and an empty or unknown subcommand prints
 * the help text. Each handler checks its preconditions in a fixed order (player-only, permission,
 * argument count, arena lookup) and stops at the first failure with a message. It then passes the
 * real work to the plugin's managers, reached through the single plugin field: ArenaManager for
 * arenas, membership and build mode, GameManager for starting, stopping and leaving games, plus
 * the setup GUI, hologram and scoreboard managers. Arena changes are written to storage by calling
 * saveArenas right after each change, and tab completion follows the same command tree by argument
 * position.
 */
package com.selvodor.plugin.commands;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.GameState;
import com.selvodor.plugin.gui.ArenaSelectionGUI;
import com.selvodor.plugin.gui.StatsGUI;
import com.selvodor.plugin.utils.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles every "/selvodor" subcommand and its tab completion. Every handler returns true, even
 * on bad input, so Bukkit never prints the command's usage line; each handler writes its own usage
 * or error message instead.
 */
public class SelvodorCommand implements CommandExecutor, TabCompleter {
    
    /**
     * The only link to the rest of the plugin; this class stores nothing else, so every manager,
     * GUI and hook is fetched through it on each call.
     */
    private final SelvodorPlugin plugin;
    
    public SelvodorCommand(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /selvodor with no arguments shows the full help rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lower-casing makes subcommands case-insensitive, so JOIN and Join both reach handleJoin;
        // later arguments such as arena names keep their case and are passed on exactly as typed.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "create":
                return handleCreate(sender, args);
            case "delete":
                return handleDelete(sender, args);
            case "setup":
                return handleSetup(sender, args);
            case "enable":
                return handleEnable(sender, args);
            case "disable":
                return handleDisable(sender, args);
            case "join":
                return handleJoin(sender, args);
            case "leave":
                return handleLeave(sender, args);
            case "stats":
                return handleStats(sender, args);
            case "menu":
            case "gui":
                return handleGUI(sender, args);
            case "list":
                return handleList(sender, args);
            case "leaderboard":
            case "lb":
                return handleLeaderboard(sender, args);
            case "reload":
                return handleReload(sender, args);
            case "forcestop":
                return handleForceStop(sender, args);
            case "buildmode":
                return handleBuildMode(sender, args);
            // Anything unrecognised falls back to the help text instead of a dedicated
            // unknown-command message.
            default:
                sendHelp(sender);
                return true;
        }
    }
    
    /**
     * Requires selvodor.admin. createArena returns null when the name cannot be used, which is
     * reported as already-exists; otherwise the confirmation carries the name exactly as typed
     * through the arena placeholder.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        // Only args[1] is used; any further words are ignored, so arena names cannot contain
        // spaces.
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "Usage: /selvodor create <arena>");
            return true;
        }
        
        String arenaName = args[1];
        Arena arena = plugin.getArenaManager().createArena(arenaName);
        
        if (arena == null) {
            plugin.getMessageManager().sendMessage(sender, "arena.already-exists");
            return true;
        }
        
        plugin.getMessageManager().sendMessage(sender, "arena.created", 
                MessageManager.createReplacements("arena", arenaName));
        return true;
    }
    
    /**
     * Requires selvodor.admin. deleteArena reports only a boolean, and false is always shown as
     * arena-not-found, so any refusal to delete reads to the sender as a missing arena.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "Usage: /selvodor delete <arena>");
            return true;
        }
        
        String arenaName = args[1];
        boolean deleted = plugin.getArenaManager().deleteArena(arenaName);
        
        if (!deleted) {
            plugin.getMessageManager().sendMessage(sender, "general.arena-not-found");
            return true;
        }
        
        plugin.getMessageManager().sendMessage(sender, "arena.deleted", 
                MessageManager.createReplacements("arena", arenaName));
        return true;
    }
    
    /**
     * The player check runs before the permission check, so the console gets the player-only
     * message even with every permission. The arena must exist for all three forms: setup <arena>
     * cancel, setup <arena> wand, and plain setup <arena>, which opens the wizard.
     */
    private boolean handleSetup(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendMessage(sender, "general.player-only");
            return true;
        }
        
        if (!sender.hasPermission("selvodor.setup")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        Player player = (Player) sender;
        
        // If no arena specified, show usage for GUI setup
        if (args.length < 2) {
            // Without an arena name there is nothing to open, so only the usage and a one-line
            // explanation are sent.
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§eUsage: /selvodor setup <arena>");
            sender.sendMessage("§7Opens the GUI setup wizard for the arena");
            return true;
        }
        
        String arenaName = args[1];
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        
        if (arena == null) {
            plugin.getMessageManager().sendMessage(sender, "general.arena-not-found");
            return true;
        }
        
        // If a region selection was in progress, cancel ends it and reopens the setup menu. If
        // not, the menu reopens only when the player still has a setup session, and otherwise
        // nothing at all is sent.
        if (args.length >= 3 && args[2].equalsIgnoreCase("cancel")) {
            boolean wasSelecting = plugin.getSetupGUI().cancelRegionSelection(player);
            if (wasSelecting) {
                player.sendMessage(plugin.getMessageManager().getPrefix() + "§cRegion selection cancelled.");
                plugin.getSetupGUI().openSetupMenu(player, arena);
            } else if (plugin.getSetupGUI().hasActiveSession(player.getUniqueId())) {
                player.sendMessage(plugin.getMessageManager().getPrefix() + "§7Nothing to cancel — reopening the setup menu.");
                plugin.getSetupGUI().openSetupMenu(player, arena);
            }
            return true;
        }
        
        // Copies the two corners of the player's WorldEdit selection into the arena's game region
        // and then saves every arena. A missing hook, a disabled hook, a null selection or any
        // array that is not exactly two points leaves the arena unchanged.
        if (args.length >= 3 && args[2].equalsIgnoreCase("wand")) {
            if (plugin.getWorldEditHook() != null && plugin.getWorldEditHook().isEnabled()) {
                Location[] selection = plugin.getWorldEditHook().getSelection(player);
                if (selection != null && selection.length == 2) {
                    // The first time, a new ArenaRegion is built from both corners. After that the
                    // existing region object is kept, and only pos1 and pos2 are overwritten.
                    if (arena.getGameRegion() == null) {
                        arena.setGameRegion(new ArenaRegion(selection[0], selection[1]));
                    } else {
                        arena.getGameRegion().setPos1(selection[0]);
                        arena.getGameRegion().setPos2(selection[1]);
                    }
                    plugin.getArenaManager().saveArenas();
                    player.sendMessage(plugin.getMessageManager().getPrefix() + "§a✓ Arena region successfully set from WorldEdit selection!");
                } else {
                    player.sendMessage(plugin.getMessageManager().getPrefix() + "§c✗ Please make a WorldEdit selection first (//wand)!");
                }
            } else {
                player.sendMessage(plugin.getMessageManager().getPrefix() + "§c✗ WorldEdit is not installed or enabled!");
            }
            return true;
        }
        
        // Check if this is first time setup (no components set)
        boolean isFirstTime = !arena.isSetupComplete() && 
                             arena.getLobbySpawn() == null &&
                             arena.getWaitingLobby() == null &&
                             arena.getGameSpawn() == null;
        
        // Open GUI setup menu
        plugin.getSetupGUI().startSetup(player, arena, isFirstTime);
        // Any third argument other than cancel or wand is ignored and the wizard opens.
        // isFirstTime is true only while setup is incomplete and lobby spawn, waiting lobby and
        // game spawn are all unset, so setting any one of them makes later opens non-first-time.
        return true;
    }
    
    /**
     * Requires selvodor.admin and has two gates: setup must be complete, and the region must meet
     * the configured minimum size. Only after both pass is the enabled flag set, saved and a
     * hologram created.
     */
    private boolean handleEnable(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "Usage: /selvodor enable <arena>");
            return true;
        }
        
        String arenaName = args[1];
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        
        if (arena == null) {
            plugin.getMessageManager().sendMessage(sender, "general.arena-not-found");
            return true;
        }
        
        // isSetupComplete alone decides the gate; the lines below only explain it by listing each
        // missing piece. The region counts as missing when it is null or reports itself
        // incomplete, for example when just one corner is set.
        if (!arena.isSetupComplete()) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§c✗ Cannot enable arena! Setup is incomplete:");
            if (arena.getLobbySpawn() == null) sender.sendMessage("  §c- Lobby Spawn not set");
            if (arena.getWaitingLobby() == null) sender.sendMessage("  §c- Waiting Lobby not set");
            if (arena.getGameSpawn() == null) sender.sendMessage("  §c- Game Spawn not set");
            if (arena.getWinnerTeleport() == null) sender.sendMessage("  §c- Winner Teleport not set");
            if (arena.getLoserTeleport() == null) sender.sendMessage("  §c- Loser Teleport not set");
            if (arena.getGameRegion() == null || !arena.getGameRegion().isComplete()) sender.sendMessage("  §c- Arena Region not set");
            sender.sendMessage("§eUse §6/selvodor setup " + arenaName + " §eto complete setup");
            return true;
        }
        
        // If meetsRegionSize rejects a region measuring 8 by 12 under a configured minimum of 10,
        // the sender reads "too small: 8x12 (need at least 10x10)" and the arena stays disabled.
        int minRegion = plugin.getConfigManager().getMinRegionSize();
        if (!arena.meetsRegionSize(minRegion)) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§c✗ Arena region is too small: §e"
                + arena.getRegionSizeX() + "x" + arena.getRegionSizeZ()
                + "§c (need at least §e" + minRegion + "x" + minRegion + "§c).");
            sender.sendMessage("§eRedo the region with §6/selvodor setup " + arenaName);
            return true;
        }
        
        // Saved immediately so the flag is stored with the other arena data. The hologram is
        // optional and is skipped when the plugin has no hologram manager.
        arena.setEnabled(true);
        plugin.getArenaManager().saveArenas();
        
        // Create hologram if a hologram manager is available
        if (plugin.getHologramManager() != null) {
            plugin.getHologramManager().createArenaHologram(arena);
        }
        
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "§aArena §e" + arenaName + " §ahas been enabled!");
        return true;
    }
    
    /**
     * Requires selvodor.admin and performs no setup or game-state check. This method only clears
     * the flag, saves and removes the hologram; it does not stop a running game or remove players
     * already inside.
     */
    private boolean handleDisable(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "Usage: /selvodor disable <arena>");
            return true;
        }
        
        String arenaName = args[1];
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        
        if (arena == null) {
            plugin.getMessageManager().sendMessage(sender, "general.arena-not-found");
            return true;
        }
        
        arena.setEnabled(false);
        plugin.getArenaManager().saveArenas();
        
        // Remove hologram
        if (plugin.getHologramManager() != null) {
            plugin.getHologramManager().removeArenaHologram(arena);
        }
        
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cArena §e" + arenaName + " §chas been disabled!");
        return true;
    }
    
    /**
     * Order of steps: refuse a player already in any arena, choose the arena, then check enabled,
     * not full and WAITING in that order. After that it registers the player, teleports and resets
     * them, builds the scoreboard, announces the join, and starts the game once the arena can
     * start.
     */
    private boolean handleJoin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendMessage(sender, "general.player-only");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (plugin.getArenaManager().isInArena(player)) {
            plugin.getMessageManager().sendMessage(sender, "general.already-in-game");
            return true;
        }
        
        Arena arena;
        // With no name, the first entry of getAvailableArenas is taken; the enabled, full and
        // state checks below still run on it, and an empty list ends the command.
        if (args.length < 2) {
            // Auto-join first available arena
            List<Arena> available = plugin.getArenaManager().getAvailableArenas();
            if (available.isEmpty()) {
                sender.sendMessage(plugin.getMessageManager().getPrefix() + "No arenas available!");
                return true;
            }
            arena = available.get(0);
        } else {
            String arenaName = args[1];
            arena = plugin.getArenaManager().getArena(arenaName);
            if (arena == null) {
                plugin.getMessageManager().sendMessage(sender, "general.arena-not-found");
                return true;
            }
        }
        
        // These three checks apply to both named and auto-chosen arenas; the first one that fails
        // decides the message.
        if (!arena.isEnabled()) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "This arena is disabled!");
            return true;
        }
        
        if (arena.isFull()) {
            plugin.getMessageManager().sendMessage(sender, "general.game-full");
            return true;
        }
        
        // Only WAITING arenas accept joins, so every other game state turns the player away.
        if (arena.getGameState() != GameState.WAITING) {
            plugin.getMessageManager().sendMessage(sender, "general.game-started");
            return true;
        }
        
        // Join the arena and move to the waiting lobby
        arena.addPlayer(player.getUniqueId());
        // The arena's own player list and the manager's player-to-arena mapping are both updated
        // before the teleport, so isInArena and getPlayerArena find the player from here on and a
        // second join is refused.
        plugin.getArenaManager().setPlayerArena(player, arena);
        player.teleport(arena.getWaitingLobby());
        
        // Clear inventory
        player.getInventory().clear();
        
        // Heal player
        player.setHealth(player.getMaxHealth());
        // A food level of 20 is a full hunger bar and zero fire ticks puts out burning. Together
        // with the inventory clear and effect removal, every joiner starts from the same state.
        player.setFoodLevel(20);
        player.setFireTicks(0);
        
        // Remove potion effects
        player.getActivePotionEffects().forEach(effect -> 
            player.removePotionEffect(effect.getType()));
        
        // Create scoreboard
        plugin.getScoreboardManager().createScoreboard(player, arena);
        
        // Send join message to all players in arena
        int current = arena.getPlayerCount();
        // current is read after addPlayer, so it already counts the joiner. With a minimum of 4
        // and one player after joining, needed is 3 and everyone sees "Need 3 more player(s)";
        // from 4 upward needed is zero or less and that line is left out.
        int max = arena.getMaxPlayers();
        int needed = arena.getMinPlayers() - current;
        
        String joinMsg = "§e" + player.getName() + " §7has joined §7(§e" + current + "§7/§e" + max + "§7)";
        // Every online member, the joiner included, gets the join line and a scoreboard refresh so
        // the shown count matches; UUIDs whose player is offline give null and are skipped.
        for (UUID uuid : arena.getPlayers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.sendMessage(joinMsg);
                if (needed > 0 && current < arena.getMinPlayers()) {
                    p.sendMessage("§7Need §e" + needed + " §7more player(s) to start!");
                }
                plugin.getScoreboardManager().updateScoreboard(p, arena);
            }
        }
        
        // Start game if enough players
        if (arena.canStart() && !plugin.getGameManager().isGameRunning(arena)) {
            // The isGameRunning check keeps a later joiner from starting a second game for an
            // arena whose game is already running.
            plugin.getGameManager().startGame(arena);
        }
        
        return true;
    }
    
    /**
     * Only finds the player's current arena; all removal, teleporting and cleanup is passed to
     * GameManager.playerLeave with that arena.
     */
    private boolean handleLeave(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendMessage(sender, "general.player-only");
            return true;
        }
        
        Player player = (Player) sender;
        
        // A null arena means the player is not registered in any arena, which ends the command
        // with not-in-game.
        Arena arena = plugin.getArenaManager().getPlayerArena(player);
        if (arena == null) {
            plugin.getMessageManager().sendMessage(sender, "general.not-in-game");
            return true;
        }
        
        // Let GameManager handle the leave logic
        plugin.getGameManager().playerLeave(player, arena);
        
        return true;
    }
    
    /**
     * Requires selvodor.admin. stopGame is called without first checking whether a game is
     * running, and the force-stopped confirmation is always sent afterwards.
     */
    private boolean handleForceStop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "Usage: /selvodor forcestop <arena>");
            return true;
        }
        
        String arenaName = args[1];
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        
        if (arena == null) {
            plugin.getMessageManager().sendMessage(sender, "general.arena-not-found");
            return true;
        }
        
        plugin.getGameManager().stopGame(arena);
        
        plugin.getMessageManager().sendMessage(sender, "arena.force-stopped",
                MessageManager.createReplacements("arena", arenaName));
        
        return true;
    }
    
    /**
     * Defaults to the sender's own stats. A name is resolved with Bukkit.getPlayer, which only
     * finds online players, so any offline name gets the not-found message; the GUI built for the
     * target opens in the sender's view.
     */
    private boolean handleStats(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendMessage(sender, "general.player-only");
            return true;
        }
        
        Player player = (Player) sender;
        Player target = player;
        
        if (args.length >= 2) {
            target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cИгрок не найден!");
                return true;
            }
        }
        
        // Open stats GUI
        new StatsGUI(plugin, target).open(player);
        return true;
    }
    
    /**
     * No permission check; any player can open the arena selection menu.
     */
    private boolean handleGUI(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendMessage(sender, "general.player-only");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Open arena selection GUI
        new ArenaSelectionGUI(plugin).open(player);
        return true;
    }
    
    /**
     * Has no permission or player check, so the console can list arenas too. Each line shows name,
     * enabled status, game state name and count over max, for example "Arena1 - Enabled (WAITING)
     * [2/8]".
     */
    private boolean handleList(CommandSender sender, String[] args) {
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "Arenas:");
        for (Arena arena : plugin.getArenaManager().getArenas()) {
            String status = arena.isEnabled() ? "§aEnabled" : "§cDisabled";
            String state = arena.getGameState().toString();
            sender.sendMessage("§e" + arena.getName() + " §7- " + status + " §7(" + state + ") §7[" + arena.getPlayerCount() + "/" + arena.getMaxPlayers() + "]");
        }
        return true;
    }
    
    /**
     * Requires selvodor.admin. reloadConfig runs first so that anything reading the plugin's
     * config sees the file's current contents; scoreboards are refreshed last, after the config
     * and message managers have reloaded.
     */
    private boolean handleReload(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        plugin.reloadConfig();
        plugin.getConfigManager().reload();
        plugin.getMessageManager().reload();
        plugin.getScoreboardManager().refreshAll();
        sender.sendMessage(plugin.getMessageManager().getPrefix() + "Configuration reloaded!");
        return true;
    }
    
    /**
     * The whole leaderboard subcommand, including list, requires selvodor.admin.
     */
    private boolean handleLeaderboard(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        // A bare leaderboard subcommand, or an unknown action, shows the leaderboard help rather
        // than an error.
        if (args.length < 2) {
            sendLeaderboardHelp(sender);
            return true;
        }
        
        // Only the action is lower-cased; the type in args[2] keeps its case and must match
        // exactly.
        String action = args[1].toLowerCase();
        
        switch (action) {
            case "create":
                // create and delete both need a third argument; list ignores anything after it.
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cUsage: /selvodor leaderboard create <type>");
                    sender.sendMessage("§7Types: §ewins, winrate, points, games");
                    return true;
                }
                return handleLeaderboardCreate(sender, args[2]);
                
            // remove is an alias of delete.
            case "delete":
            case "remove":
                if (args.length < 3) {
                    sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cUsage: /selvodor leaderboard delete <type>");
                    return true;
                }
                return handleLeaderboardDelete(sender, args[2]);
                
            case "list":
                return handleLeaderboardList(sender);
                
            default:
                sendLeaderboardHelp(sender);
                return true;
        }
    }
    
    /**
     * Needs a player, because the hologram is placed at the sender's current location. The type is
     * validated before the hologram manager is called, and false from createLeaderboardHologram is
     * shown as a failure.
     */
    private boolean handleLeaderboardCreate(CommandSender sender, String type) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cPlayers only!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Validate type
        if (!isValidLeaderboardType(type)) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cInvalid type!");
            sender.sendMessage("§7Valid types: §ewins, winrate, points, games");
            return true;
        }
        
        // Create hologram
        boolean created = plugin.getHologramManager().createLeaderboardHologram(type, player.getLocation());
        
        if (created) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§aLeaderboard hologram created! §7Type: §e" + type);
            sender.sendMessage("§7Hologram will update automatically");
        } else {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cFailed to create hologram! Make sure DecentHolograms is installed.");
        }
        
        return true;
    }
    
    /**
     * Runs from the console too, since no location is needed. false from removeLeaderboardHologram
     * is reported as hologram not found.
     */
    private boolean handleLeaderboardDelete(CommandSender sender, String type) {
        if (!isValidLeaderboardType(type)) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cInvalid type!");
            return true;
        }
        
        boolean deleted = plugin.getHologramManager().removeLeaderboardHologram(type);
        
        if (deleted) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§aLeaderboard hologram deleted! §7Type: §e" + type);
        } else {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cHologram not found!");
        }
        
        return true;
    }
    
    /**
     * Prints the types the hologram manager reports in the order it returns them; an empty list
     * gets its own message instead of an empty heading.
     */
    private boolean handleLeaderboardList(CommandSender sender) {
        List<String> leaderboards = plugin.getHologramManager().getLeaderboardTypes();
        
        if (leaderboards.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§7No leaderboards created");
            return true;
        }
        
        sender.sendMessage("§6§lLeaderboard Holograms:");
        for (String type : leaderboards) {
            sender.sendMessage("  §e" + type);
        }
        
        return true;
    }
    
    /**
     * Exact, case-sensitive match against the four supported types, so "Wins" or "WINS" is
     * rejected.
     */
    private boolean isValidLeaderboardType(String type) {
        return type.equals("wins") || type.equals("winrate") || 
               type.equals("points") || type.equals("games");
    }
    
    private void sendLeaderboardHelp(CommandSender sender) {
        sender.sendMessage("§6§l=== Leaderboard Commands ===");
        sender.sendMessage("§e/selvodor leaderboard create <type> §7- Create leaderboard");
        sender.sendMessage("§e/selvodor leaderboard delete <type> §7- Delete leaderboard");
        sender.sendMessage("§e/selvodor leaderboard list §7- List all leaderboards");
        sender.sendMessage("");
        sender.sendMessage("§7Types: §ewins, winrate, points, games");
    }
    
    /**
     * Shown to every sender whatever their permissions, so the admin section appears even for
     * those who cannot run those commands.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l=== Selvodor Commands ===");
        sender.sendMessage("");
        sender.sendMessage("§e/selvodor menu §7- Open arena selection menu");
        sender.sendMessage("§e/selvodor stats [player] §7- Show statistics");
        sender.sendMessage("§e/selvodor join [arena] §7- Join an arena");
        sender.sendMessage("§e/selvodor leave §7- Leave arena");
        sender.sendMessage("§e/selvodor list §7- List all arenas");
        sender.sendMessage("");
        sender.sendMessage("§6§lAdmin Commands:");
        sender.sendMessage("§e/selvodor create <arena> §7- Create an arena");
        sender.sendMessage("§e/selvodor delete <arena> §7- Delete an arena");
        sender.sendMessage("§e/selvodor setup <arena> §7- Open GUI setup wizard");
        sender.sendMessage("§e/selvodor enable <arena> §7- Enable an arena");
        sender.sendMessage("§e/selvodor disable <arena> §7- Disable an arena");
        sender.sendMessage("§e/selvodor forcestop <arena> §7- Force stop a game");
        sender.sendMessage("§e/selvodor leaderboard §7- Manage leaderboards");
        sender.sendMessage("§e/selvodor buildmode §7- Toggle build mode");
        sender.sendMessage("§e/selvodor reload §7- Reload configuration");
        sender.sendMessage("");
        sender.sendMessage("§7Arena restoration now happens §aautomatically§7 after each minigame.");
    }
    
    /**
     * Here the permission check comes before the player check, the reverse of setup, so the
     * console with permission gets this method's own players-only text.
     */
    private boolean handleBuildMode(CommandSender sender, String[] args) {
        if (!sender.hasPermission("selvodor.admin")) {
            plugin.getMessageManager().sendMessage(sender, "general.no-permission");
            return true;
        }
        
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Toggles the build-mode flag that ArenaManager keeps for the player; running the command
        // twice returns the player to normal arena protection.
        if (plugin.getArenaManager().isInBuildMode(player)) {
            plugin.getArenaManager().removeBuildMode(player);
            player.sendMessage("§c§lBuild Mode DISABLED");
            player.sendMessage("§7Arena protection is now active.");
        } else {
            plugin.getArenaManager().addBuildMode(player);
            player.sendMessage("§a§lBuild Mode ENABLED");
            player.sendMessage("§7You can now break and place blocks in arenas.");
            player.sendMessage("§eUse §6/selvodor buildmode §eagain to disable.");
        }
        
        return true;
    }
    
    /**
     * Completions depend on argument position. The first argument offers every subcommand and
     * alias regardless of permission, the second offers arena names or leaderboard actions, and
     * the third offers setup's wand and cancel or leaderboard types; any other position gets an
     * empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            completions.addAll(Arrays.asList("create", "delete", "setup", "enable", "disable", 
                    "join", "leave", "forcestop", "stats", "menu", "gui", "list", "reload", "leaderboard", "lb", "buildmode"));
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            
            // create is left out because it takes a new name rather than an existing arena; join
            // still lists every arena, enabled or not.
            if (Arrays.asList("delete", "setup", "enable", "disable", "join", "forcestop").contains(subCommand)) {
                for (Arena arena : plugin.getArenaManager().getArenas()) {
                    completions.add(arena.getName());
                }
            } else if (subCommand.equals("leaderboard") || subCommand.equals("lb")) {
                completions.addAll(Arrays.asList("create", "delete", "list"));
            }
        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            
            if (subCommand.equals("setup")) {
                completions.addAll(Arrays.asList("wand", "cancel"));
            } else if (subCommand.equals("leaderboard") || subCommand.equals("lb")) {
                String action = args[1].toLowerCase();
                // Types are offered only after create or delete, matching the handlers; list takes
                // no further argument.
                if (action.equals("create") || action.equals("delete")) {
                    completions.addAll(Arrays.asList("wins", "winrate", "points", "games"));
                }
            }
        }
        
        return completions;
    }
}
