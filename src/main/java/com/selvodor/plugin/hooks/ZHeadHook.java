package com.selvodor.plugin.hooks;

import com.selvodor.plugin.SelvodorPlugin;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Hook for zHead API integration (Maxlego08 version)
 * Provides access to custom player heads by ID
 */
public class ZHeadHook {

    private final SelvodorPlugin plugin;
    /**
     * Held as Object so no zHead classes are needed at compile time. getHeadById reflects on this
     * provider's runtime class.
     */
    private Object headManager; // Will be HeadManager instance
    private boolean enabled;

    public ZHeadHook(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.enabled = false;
    }

    /**
     * Initialize zHead API
     * @return true if successfully initialized
     */
    public boolean initialize() {
        try {
            // Check if zHead plugin is loaded
            if (Bukkit.getPluginManager().getPlugin("zHead") == null) {
                plugin.debug("zHead plugin not found");
                return false;
            }

            // Try to get HeadManager from services manager
            try {
                // Loading the interface by name sends a missing or renamed API to the
                // ClassNotFoundException branch below.
                Class<?> headManagerClass = Class.forName("fr.maxlego08.zhead.api.HeadManager");

                RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(headManagerClass);
                // The registration is null until zHead registers its provider. A call made before
                // that leaves the hook disabled, and initialize() can be called again later.
                if (rsp != null) {
                    headManager = rsp.getProvider();
                    enabled = true;

                    plugin.log("zHead API (Maxlego08) initialized successfully!");
                    plugin.debug("HeadManager obtained from services: " + headManager.getClass().getName());
                    return true;
                }

                plugin.log("zHead found but HeadManager service not registered!");
                // Lists every registered service interface, to show under what name zHead
                // registered, if at all.
                plugin.debug("Available services: " + Bukkit.getServicesManager().getKnownServices());
                enabled = false;
                return false;

            } catch (ClassNotFoundException e) {
                plugin.log("zHead HeadManager class not found - wrong zHead version?");
                plugin.debug("Looking for: fr.maxlego08.zhead.api.HeadManager");
                enabled = false;
                return false;
            }

        } catch (Exception e) {
            plugin.log("Failed to initialize zHead: " + e.getMessage());
            e.printStackTrace();
            enabled = false;
            return false;
        }
    }

    /**
     * Get a player head by zHead ID, via HeadManager.createItemStack(int)
     * @param id The zHead head ID (e.g., "123")
     * @return ItemStack with the head, or null if not found
     */
    public ItemStack getHeadById(String id) {
        // Logged before any check, so every call shows in debug output, including calls on a
        // disabled hook.
        plugin.debug("getHeadById called - enabled: " + enabled + ", headManager null: " + (headManager == null) + ", ID: " + id);

        if (!enabled) {
            plugin.debug("zHead not enabled, returning null");
            return null;
        }

        if (headManager == null) {
            plugin.debug("HeadManager is null! API not initialized properly");
            return null;
        }

        try {
            Class<?> headManagerClass = headManager.getClass();
            plugin.debug("HeadManager class: " + headManagerClass.getName());

            // IDs must be plain integers: "123" becomes 123, while "abc" or " 123" throw
            // NumberFormatException and give null.
            int headId = Integer.parseInt(id);
            plugin.debug("Calling createItemStack with ID: " + headId);

            Object result = headManagerClass
                .getMethod("createItemStack", int.class)
                .invoke(headManager, headId);

            if (result == null) {
                plugin.debug("createItemStack returned null for ID: " + headId);
                return null;
            }

            plugin.debug("✓ Successfully got head from zHead! Type: " + result.getClass().getName());
            // The cast expects a Bukkit ItemStack. Any other type throws ClassCastException, which
            // the last catch turns into null.
            return (ItemStack) result;

        } catch (NumberFormatException e) {
            plugin.debug("Invalid head ID format (not a number): " + id);
            return null;
        } catch (NoSuchMethodException e) {
            plugin.debug("Method createItemStack(int) not found in HeadManager");
            plugin.debug("Available methods: ");
            // On a signature mismatch, every public method of the provider is logged to show what
            // the installed zHead offers.
            for (Method m : headManager.getClass().getMethods()) {
                plugin.debug("  - " + m.getName() + "(" + Arrays.toString(m.getParameterTypes()) + ")");
            }
            return null;
        } catch (Exception e) {
            plugin.debug("Failed to get head from zHead: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get a player head by base64 texture (not directly supported in Maxlego08)
     * This is here for compatibility but won't work in zHead
     * @param base64Texture The base64 texture string
     * @return null (not supported in zHead API)
     */
    public ItemStack getHeadByTexture(String base64Texture) {
        // Always returns null, whatever the input.
        plugin.debug("getHeadByTexture called - Maxlego08 zHead doesn't support direct texture loading");
        return null;
    }

    /**
     * Get a head by UUID (not standard in Maxlego08)
     * This tries to use it as an ID
     * @param uuid The UUID string (actually treated as ID)
     * @return ItemStack with the head, or null
     */
    public ItemStack getHeadByUUID(String uuid) {
        plugin.debug("getHeadByUUID called - trying as ID instead");
        // A UUID string with dashes or hex letters fails parseInt there and gives null. Only
        // strings of digits produce a head.
        return getHeadById(uuid);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
