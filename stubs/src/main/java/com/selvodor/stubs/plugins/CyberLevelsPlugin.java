// Stand-in of the CyberLevels plug-in: `cyberlevels addxp <player> <amount>` adds to a player's XP, kept in memory by name.
package com.selvodor.stubs.plugins;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class CyberLevelsPlugin extends JavaPlugin {

    private final Map<String, Integer> xp = new HashMap<>();

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerCommand(this, "cyberlevels", (sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("addxp")) return false;
            int total = xp.merge(args[1], Integer.parseInt(args[2]), Integer::sum);
            getLogger().info(args[1] + " now has " + total + " XP");
            return true;
        });
    }
}
