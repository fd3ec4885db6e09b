// Stand-in of DecentHolograms' Hologram: a name, a location and text lines, logged when made, changed or deleted.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import eu.decentsoftware.holograms.plugin.DecentHologramsPlugin;

import org.bukkit.ChatColor;
import org.bukkit.Location;

/**
 * Nothing is shown in a world here: making, changing and deleting a hologram only write to the
 * plug-in's log.
 */
public class Hologram {

    private final DecentHologramsPlugin plugin;
    private final String name;
    private final Location location;
    private final List<String> lines = new ArrayList<>();

    public Hologram(DecentHologramsPlugin plugin, String name, Location location, List<String> lines) {
        this.plugin = plugin;
        this.name = name;
        this.location = location.clone();
        for (String line : lines) this.lines.add(ChatColor.translateAlternateColorCodes('&', line));
        print("made");
    }

    public String getName() {
        return name;
    }

    /** Sets line index; one past the end adds a line. */
    public void setLine(int index, String content) {
        String text = ChatColor.translateAlternateColorCodes('&', content);
        if (index < lines.size() && lines.get(index).equals(text)) return;
        if (index < lines.size()) lines.set(index, text); else lines.add(text);
        plugin.getLogger().info("Hologram " + name + " at " + where() + " line " + index + ": " + text);
    }

    public void delete() {
        plugin.getHolograms().remove(name);
        print("deleted");
    }

    private void print(String what) {
        plugin.getLogger().info("Hologram " + name + " " + what + " at " + where());
        for (int i = 0; i < lines.size(); i++) plugin.getLogger().info("  " + i + ": " + lines.get(i));
    }

    private String where() {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", location.getWorld().getName(),
            location.getX(), location.getY(), location.getZ());
    }
}
