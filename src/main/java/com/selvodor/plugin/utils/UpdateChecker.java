/*
 * Compares the plugin's own version string with the newest one published at a remote version
 * endpoint, doing the network call on a Bukkit async task. checkForUpdates starts the task, which
 * fetches the first version_number from the JSON response, stores it and the update flag in
 * volatile fields, and logs either a console banner or an up-to-date line. Other code reads the
 * result through isUpdateAvailable, getLatestVersion and getUpdateMessage, which report no update
 * and a null latest version until the task has finished.
 */
package com.selvodor.plugin.utils;

import com.selvodor.plugin.SelvodorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class UpdateChecker {
    
    private final SelvodorPlugin plugin;
    private final String currentVersion;
    /**
     * Volatile because the async task writes these two fields while other threads read them
     * through the getters.
     */
    private volatile String latestVersion = null;
    private volatile boolean updateAvailable = false;
    
    // Download links and Modrinth API endpoint
    private static final String MODRINTH_LINK = "https://modrinth.com/plugin/selvodor";
    private static final String SPIGOTMC_LINK = "https://www.spigotmc.org/resources/selvodor.129518/";
    private static final String BUILTBYBIT_LINK = "https://builtbybit.com/resources/selvodor.80695/";
    private static final String MODRINTH_API = "https://api.modrinth.com/v2/project/selvodor/version";
    
    public UpdateChecker(SelvodorPlugin plugin) {
        this.plugin = plugin;
        // Taken once from the plugin description and used both for the comparison and in the
        // User-Agent header.
        this.currentVersion = plugin.getDescription().getVersion();
    }
    
    /**
     * Check for updates asynchronously to avoid blocking the server
     */
    public void checkForUpdates() {
        // Check if update checker is enabled in config
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            plugin.log("Update checker is disabled in config.");
            return;
        }
        
        // Run async to avoid blocking server thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                latestVersion = fetchLatestVersion();
                
                // A null result from a failed or non-200 request skips the comparison, leaving
                // updateAvailable false.
                if (latestVersion != null) {
                    // Plain string inequality, not a version ordering: any difference, including a
                    // local build newer than the published one, counts as an update, while 1.2.0
                    // against 1.2.0 does not.
                    updateAvailable = !currentVersion.equals(latestVersion);
                    
                    if (updateAvailable) {
                        displayUpdateNotification();
                    } else {
                        plugin.log("You are running the latest version!");
                    }
                }
            } catch (Exception e) {
                plugin.log("Failed to check for updates: " + e.getMessage());
                // The stack trace is printed only when the debug key is true.
                if (plugin.getConfig().getBoolean("debug", false)) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Fetch the latest version from Modrinth API
     */
    private String fetchLatestVersion() {
        try {
            // The endpoint can be overridden by update-checker.url; the built-in API constant is
            // only the default.
            URL url = new URL(plugin.getConfig().getString("update-checker.url", MODRINTH_API));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Selvodor-Plugin/" + currentVersion);
            // The 5000 ms connect and read timeouts bound how long the async task can wait on a
            // slow host.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            int responseCode = connection.getResponseCode();
            // Any non-200 status returns null without logging.
            if (responseCode != 200) {
                return null;
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            
            String json = response.toString();
            
            // Take the first "version_number" value in the JSON array
            int versionIndex = json.indexOf("\"version_number\"");
            // Only the first occurrence anywhere in the text is used, found by plain string
            // search; a response without the key yields null.
            if (versionIndex == -1) {
                return null;
            }
            
            // The quoted key is 16 characters, so versionIndex + 17 starts past the key and the
            // colon: for "version_number":"1.2.0" this finds the quote before 1.2.0, endQuote
            // finds the one after it, and substring returns 1.2.0.
            int startQuote = json.indexOf("\"", versionIndex + 17);
            int endQuote = json.indexOf("\"", startQuote + 1);
            
            if (startQuote == -1 || endQuote == -1) {
                return null;
            }
            
            return json.substring(startQuote + 1, endQuote);
            
        } catch (Exception e) {
            // Log a warning and give up if Modrinth can't be reached
            plugin.getLogger().log(Level.WARNING, "Could not connect to Modrinth API: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Display update notification in console
     */
    private void displayUpdateNotification() {
        // Called from the async task, so these log lines are written off the main server thread.
        plugin.getLogger().info("");
        plugin.getLogger().info("========================================");
        plugin.getLogger().info(ChatColor.YELLOW + "      UPDATE AVAILABLE!");
        plugin.getLogger().info("");
        plugin.getLogger().info(ChatColor.WHITE + "  Current Version: " + ChatColor.RED + currentVersion);
        plugin.getLogger().info(ChatColor.WHITE + "  Latest Version:  " + ChatColor.GREEN + latestVersion);
        plugin.getLogger().info("");
        plugin.getLogger().info(ChatColor.AQUA + "  Download links:");
        plugin.getLogger().info(ChatColor.WHITE + "  • Modrinth: " + ChatColor.GOLD + MODRINTH_LINK);
        plugin.getLogger().info(ChatColor.WHITE + "  • SpigotMC: " + ChatColor.GOLD + SPIGOTMC_LINK);
        plugin.getLogger().info("");
        plugin.getLogger().info(ChatColor.GRAY + "  Support the project:");
        plugin.getLogger().info(ChatColor.WHITE + "  • BuiltByBit: " + ChatColor.GOLD + BUILTBYBIT_LINK);
        plugin.getLogger().info("");
        plugin.getLogger().info(ChatColor.GRAY + "  You can disable this notification in config.yml");
        plugin.getLogger().info("========================================");
        plugin.getLogger().info("");
    }
    
    /**
     * Get update notification message for in-game
     */
    public String[] getUpdateMessage() {
        // Returns an empty array, not null, when no update is known, including before the async
        // check completes, so callers can loop over the result directly.
        if (!updateAvailable) {
            return new String[0];
        }
        
        return new String[] {
            "",
            ChatColor.GOLD + "========================================",
            ChatColor.YELLOW + "" + ChatColor.BOLD + "      NEW UPDATE AVAILABLE!",
            "",
            ChatColor.WHITE + "  Current: " + ChatColor.RED + currentVersion + 
                ChatColor.WHITE + " → Latest: " + ChatColor.GREEN + latestVersion,
            "",
            ChatColor.AQUA + "  Download from:",
            ChatColor.WHITE + "  • " + ChatColor.GOLD + MODRINTH_LINK,
            ChatColor.WHITE + "  • " + ChatColor.GOLD + SPIGOTMC_LINK,
            "",
            ChatColor.GRAY + "  Support the project: " + ChatColor.GOLD + BUILTBYBIT_LINK,
            ChatColor.GOLD + "========================================",
            ""
        };
    }
    
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }
    
    public String getLatestVersion() {
        return latestVersion;
    }
    
    public String getCurrentVersion() {
        return currentVersion;
    }
}
