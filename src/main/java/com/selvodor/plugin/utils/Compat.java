package com.selvodor.plugin.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Helpers that absorb Bukkit API name changes across server versions.
 *
 * <p>
 * Covers {@link Material} names that differ between versions (e.g. WOOL/WOOD
 * &rarr; WHITE_WOOL/OAK_WOOD), {@link Sound} enum names, and the
 * {@code sendTitle} overloads.
 * </p>
 *
 * <p>
 * <b>Rule of thumb for plugin code:</b> prefer {@code Compat.material(...)} and
 * {@code Compat.sound(...)} over calling {@link Material#valueOf} or
 * {@link Player#playSound} directly whenever the name differs between the old
 * and new API.
 * </p>
 */
public final class Compat {

    /**
     * Legacy Sound enum name -&gt; modern enum name. Used when the given name does
     * not exist on the running server.
     */
    private static final Map<String, String> SOUND_ALIASES;
    static {
        Map<String, String> aliases = new HashMap<>();
        aliases.put("CLICK", "UI_BUTTON_CLICK");
        aliases.put("NOTE_PLING", "BLOCK_NOTE_BLOCK_PLING");
        aliases.put("LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
        aliases.put("ENDERMAN_TELEPORT", "ENTITY_ENDERMAN_TELEPORT");
        aliases.put("FIZZ", "BLOCK_FIRE_EXTINGUISH");
        aliases.put("EXPLODE", "ENTITY_GENERIC_EXPLODE");
        aliases.put("ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP");
        aliases.put("SUCCESSFUL_HIT", "ENTITY_ARROW_HIT_PLAYER");
        aliases.put("WITHER_SPAWN", "ENTITY_WITHER_SPAWN");
        aliases.put("ANVIL_LAND", "BLOCK_ANVIL_LAND");
        aliases.put("VILLAGER_NO", "ENTITY_VILLAGER_NO");
        aliases.put("ENDERDRAGON_GROWL", "ENTITY_ENDER_DRAGON_GROWL");
        aliases.put("HURT_FLESH", "ENTITY_PLAYER_HURT");
        aliases.put("FIREWORK_BLAST", "ENTITY_FIREWORK_ROCKET_BLAST");
        SOUND_ALIASES = Collections.unmodifiableMap(aliases);
    }

    private Compat() {
    }

    /**
     * Resolves a {@link Material} by trying each given name in order and falling
     * back to {@link Material#STONE} so an unknown name never throws.
     */
    public static Material material(String... names) {
        // Names are tried in order, so put the preferred name first. Null entries are skipped.
        for (String name : names) {
            if (name == null)
                continue;
            try {
                return Material.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // try next name
            }
        }
        // This is also reached when no names are passed at all.
        return Material.STONE;
    }

    /**
     * Plays a sound to a player with default volume/pitch. No-op if the sound
     * cannot be resolved on this server.
     */
    public static void sound(Player player, String name) {
        sound(player, name, 1.0f, 1.0f);
    }

    /**
     * Plays a sound to a player, translating a legacy name to the modern one where
     * needed. No-op if the sound cannot be resolved on this server.
     */
    public static void sound(Player player, String name, float volume, float pitch) {
        if (player == null || name == null)
            return;
        Sound sound = resolveSound(name);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private static Sound resolveSound(String name) {
        // The name as given wins. The alias table is consulted only when this server's enum lacks
        // the name, so modern names pass straight through.
        try {
            return Sound.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            // fall through to alias resolution
        }
        String alias = SOUND_ALIASES.get(name);
        if (alias != null) {
            // An alias can also be missing on this server. That case also yields null, so sound()
            // plays nothing instead of throwing.
            try {
                return Sound.valueOf(alias);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sends a title via the 5-arg {@code Player#sendTitle(String, String, int, int,
     * int)}, falling back to the 2-arg form and finally to chat.
     */
    public static void title(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null)
            return;
        try {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
            return;
        } catch (NoSuchMethodError e) {
            // the 5-arg overload does not exist — use the 2-arg one
        }
        // Only NoSuchMethodError from the 5-arg call leads here. Any other exception from it
        // propagates to the caller.
        try {
            // Any Throwable here falls back to chat. Title and subtitle are sent as separate
            // lines, and an empty subtitle is not sent.
            player.sendTitle(title, subtitle);
        } catch (Throwable ignored) {
            if (title != null)
                player.sendMessage(title);
            if (subtitle != null && !subtitle.isEmpty())
                player.sendMessage(subtitle);
        }
    }

    /**
     * Returns the current thread's random source for gameplay decisions.
     */
    public static ThreadLocalRandom random() {
        // Call this on the thread that uses the result. A stored instance handed to another thread
        // no longer belongs to that thread.
        return ThreadLocalRandom.current();
    }
}
