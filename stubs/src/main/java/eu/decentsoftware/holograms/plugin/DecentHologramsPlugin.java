// Stand-in of the DecentHolograms plug-in: holds the holograms made through DHAPI, in memory.
package eu.decentsoftware.holograms.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.plugin.java.JavaPlugin;

public class DecentHologramsPlugin extends JavaPlugin {

    private final Map<String, Hologram> holograms = new LinkedHashMap<>();

    /** Holograms by name. */
    public Map<String, Hologram> getHolograms() {
        return holograms;
    }
}
