package com.selvodor.plugin.utils;

import com.selvodor.plugin.SelvodorPlugin;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads chat messages from messages.yml in the data folder, written from the jar's copy on first
 * start. '&' colour codes are translated and {name} placeholders replaced.
 */
public class MessageManager {

    private final SelvodorPlugin plugin;
    private final File messagesFile;
    private FileConfiguration messages;

    public MessageManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // The file is copied only when absent. saveResource with false never overwrites, so the
        // owner's edits stay.
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        reload();
    }

    public void reload() {
        // An unreadable file loads as an empty configuration. Every key then reports as missing,
        // and the default prefix is used.
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&', messages.getString("prefix", "&8[&6Selvodor&8] &7"));
    }

    /**
     * A key missing from the file gives a visible "Missing message" line instead of null.
     */
    public String getMessage(String key, Map<String, String> replacements) {
        String message = messages.getString(key);
        if (message == null) {
            return ChatColor.RED + "Missing message: " + key;
        }
        // Colours are translated before the values go in, so a value keeps its '&' as typed.
        message = ChatColor.translateAlternateColorCodes('&', message);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // This is plain text replacement, not a regex. A placeholder with no entry stays in
            // the message as typed, e.g. {round}.
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }

    public void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, Collections.emptyMap());
    }

    public void sendMessage(CommandSender sender, String key, Map<String, String> replacements) {
        sender.sendMessage(getPrefix() + getMessage(key, replacements));
    }

    /**
     * Pairs in order: createReplacements("round", "2", "total", "6").
     */
    public static Map<String, String> createReplacements(String... keysAndValues) {
        Map<String, String> replacements = new HashMap<>();
        // An odd count drops the last key: five arguments give two pairs. A repeated key keeps its
        // later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            replacements.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return replacements;
    }
}
