// Stand-in of the WorldEdit plug-in: `//pos1` and `//pos2` set a player's selection corners, read back through getSession.
package com.sk89q.worldedit.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.math.BlockVector3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Corners are set here only by the //pos1 and //pos2 commands; WorldEdit also sets them with its
 * selection wand.
 */
public class WorldEditPlugin extends JavaPlugin {

    private final Map<UUID, LocalSession> sessions = new HashMap<>();

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerCommand(this, "/pos1", (sender, command, label, args) -> setCorner(sender, 0));
        Bukkit.getPluginManager().registerCommand(this, "/pos2", (sender, command, label, args) -> setCorner(sender, 1));
    }

    public LocalSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new LocalSession());
    }

    private boolean setCorner(CommandSender sender, int corner) {
        if (!(sender instanceof Player player)) return false;
        Location loc = player.getLocation();
        // The corner is the block the player stands on.
        BlockVector3 pos = new BlockVector3(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        getSession(player).setCorner(loc.getWorld().getName(), corner, pos);
        player.sendMessage((corner == 0 ? "First" : "Second") + " position set to " + pos + ".");
        return true;
    }
}
