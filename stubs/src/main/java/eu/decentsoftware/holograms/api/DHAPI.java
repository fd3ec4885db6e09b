// Stand-in of DecentHolograms' DHAPI: makes holograms and changes their lines.
package eu.decentsoftware.holograms.api;

import java.util.List;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.plugin.DecentHologramsPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A taken name replaces its hologram here, where DecentHolograms throws IllegalArgumentException.
 */
public final class DHAPI {

    private DHAPI() {
    }

    public static Hologram createHologram(String name, Location location, List<String> lines) {
        DecentHologramsPlugin plugin = (DecentHologramsPlugin) Bukkit.getPluginManager().getPlugin("DecentHolograms");
        Hologram hologram = new Hologram(plugin, name, location, lines);
        plugin.getHolograms().put(name, hologram);
        return hologram;
    }

    public static void setHologramLine(Hologram hologram, int index, String content) {
        hologram.setLine(index, content);
    }
}
