// Stand-in of the Bukkit API's Player: an online person held in memory; what they are shown is printed as "[Name] ...".
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Scoreboard;

/**
 * An in-memory player whose chat, titles, action-bar text, teleports, deaths and opened menus are
 * printed to the server's console, each line prefixed with its name, rather than sent to a game
 * client.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot();
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private int foodLevel = 20;
    private float saturation = 5;
    private Scoreboard scoreboard;
    private InventoryView openView;

    public Player(Server server, String name, UUID uuid, Location location) {
        super(location, EntityType.PLAYER, uuid);
        this.server = server;
        this.name = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String node) {
        return server.getPluginManager().hasPermission(isOp(), node);
    }

    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) print(line);
    }

    public void sendTitle(String title, String subtitle) {
        print("title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    /**
     * The fade-in, stay and fade-out times are ignored and the title is printed at once, whereas
     * Bukkit shows it for those ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendTitle(title, subtitle);
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Prints "[Name] teleported to x y z" and moves there. */
    @Override
    public boolean teleport(Location loc) {
        print(String.format(Locale.ROOT, "teleported to %.1f %.1f %.1f", loc.getX(), loc.getY(), loc.getZ()));
        return super.teleport(loc);
    }

    /** Prints "[Name] died", then back to full health at the world spawn. */
    @Override
    protected void die() {
        print("died");
        setHealth(getMaxHealth());
        moveTo(getWorld().getSpawnLocation());
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Prints the menu's title and each non-empty slot: "  slot: TYPE xN "name" | lore | ...". */
    public InventoryView openInventory(Inventory inv) {
        print("opens \"" + inv.getTitle() + "\"");
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            StringBuilder line = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName()) line.append(" \"").append(meta.getDisplayName()).append('"');
            if (meta != null && meta.hasLore()) {
                for (String lore : meta.getLore()) line.append(" | ").append(lore);
            }
            server.print(line.toString());
        }
        openView = new InventoryView(this, inv);
        return openView;
    }

    /** The menu the player has open, or null. */
    public Inventory getOpenMenu() {
        return openView == null ? null : openView.getTopInventory();
    }

    /**
     * This only forgets the open menu; unlike Bukkit, it fires no close event.
     */
    public void closeInventory() {
        openView = null;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /**
     * The body is empty, so no sound is played or printed, unlike Bukkit.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
    }

    private void print(String text) {
        server.print("[" + name + "] " + text);
    }

    /** The Spigot extras: chat components, of which the action bar is printed as "[Name] actionbar: text". */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) print("actionbar: " + text);
            else Player.this.sendMessage(text);
        }
    }
}
