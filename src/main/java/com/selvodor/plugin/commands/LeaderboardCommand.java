/*
 * Handles the leaderboard admin command. create places a leaderboard hologram of a given statistic
 * type at the sender's position, delete removes the hologram for a type, and list prints the types
 * the hologram manager reports. onCommand checks permission and argument count, lowercases the
 * action and type, and then dispatches to a handler. The hologram work itself is delegated to the
 * plugin's hologram manager. Tab completion offers the same three actions and the four accepted
 * types.
 */
package com.selvodor.plugin.commands;

import com.selvodor.plugin.SelvodorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LeaderboardCommand implements CommandExecutor, TabCompleter {

    private final SelvodorPlugin plugin;

    public LeaderboardCommand(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, including list, needs selvodor.admin. Returning true stops Bukkit
        // from printing the usage text.
        if (!sender.hasPermission("selvodor.admin")) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cNo permission!");
            return true;
        }

        if (args.length < 1) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing here makes actions and types case-insensitive, so isValidType can compare
        // against exact lowercase strings.
        String action = args[0].toLowerCase();

        // "list" takes no type argument
        if (args.length < 2 && !action.equals("list")) {
            sendHelp(sender);
            return true;
        }

        // For list the type is the empty string, and handleList never reads it.
        String type = args.length > 1 ? args[1].toLowerCase() : "";

        // Every branch returns true, so Bukkit never prints the command's own usage message after
        // this point.
        switch (action) {
            case "create":
                return handleCreate(sender, type);
            case "delete":
                return handleDelete(sender, type);
            case "list":
                return handleList(sender);
            default:
                sendHelp(sender);
                return true;
        }
    }

    /**
     * Only players can create, because the hologram is placed at the player's current location.
     * The console gets this error before the type is even checked.
     */
    private boolean handleCreate(CommandSender sender, String type) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cPlayers only!");
            return true;
        }

        Player player = (Player) sender;
        Location location = player.getLocation();

        if (!isValidType(type)) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cInvalid type!");
            sender.sendMessage("§7Valid types: §ewins, winrate, points, games");
            return true;
        }

        // The manager's boolean result alone decides which reply is sent. The type passed to it is
        // already lowercased.
        boolean created = plugin.getHologramManager().createLeaderboardHologram(type, location);

        if (created) {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§aLeaderboard hologram created! §7Type: §e" + type);
            sender.sendMessage("§7Hologram will update automatically");
        } else {
            sender.sendMessage(plugin.getMessageManager().getPrefix() + "§cFailed to create hologram! Make sure DecentHolograms is installed.");
        }

        return true;
    }

    /**
     * Unlike create, delete also works from the console because it needs no location.
     */
    private boolean handleDelete(CommandSender sender, String type) {
        if (!isValidType(type)) {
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

    private boolean handleList(CommandSender sender) {
        // An empty list gets a single notice instead of a header with nothing under it.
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

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l=== Leaderboard Commands ===");
        sender.sendMessage("§e/leaderboard create <type> §7- Create leaderboard");
        sender.sendMessage("§e/leaderboard delete <type> §7- Delete leaderboard");
        sender.sendMessage("§e/leaderboard list §7- List all leaderboards");
        sender.sendMessage("");
        sender.sendMessage("§7Types: §ewins, winrate, points, games");
    }

    /**
     * Exactly four types are accepted. Input arrives lowercased, so WINS matches, but an unknown
     * word or the empty string does not.
     */
    private boolean isValidType(String type) {
        return type.equals("wins") || type.equals("winrate") || 
               type.equals("points") || type.equals("games");
    }

    /**
     * Suggests the actions for the first argument, and the types for the second argument only
     * after create or delete. Every other position returns an empty list, so nothing is suggested
     * there.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(Arrays.asList("create", "delete", "list"));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("delete"))) {
            completions.addAll(Arrays.asList("wins", "winrate", "points", "games"));
        }

        return completions;
    }
}
