/*
 * Builds a 54-slot arena picker with a border, one item per arena in the inner 7x4 grid, and an
 * info book at the bottom center. Each arena item's block, color and icon come from its enabled
 * flag, its fullness and its game state, with the player count and status in the lore. refresh
 * clears the view and rebuilds it from the arena manager. getArenaBySlot maps a clicked slot back
 * to an arena by walking the manager's list in the same order used for placement, so the two line
 * up only while that order stays the same between building and clicking.
 */
package com.selvodor.plugin.gui;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.GameState;
import com.selvodor.plugin.utils.Compat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ArenaSelectionGUI {

    private final SelvodorPlugin plugin;
    private final Inventory inventory;
    private static final String TITLE = ChatColor.GOLD + "Selvodor Arenas";

    public ArenaSelectionGUI(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.inventory = Bukkit.createInventory(null, 54, TITLE);
        loadArenas();
    }

    private void loadArenas() {
        addBorders();

        // Placement starts at slot 10, the first cell inside the border.
        int slot = 10;
        int arenaCount = 0;

        for (Arena arena : plugin.getArenaManager().getArenas()) {
            // 28 fills the 7x4 inner grid; any further arenas are not shown.
            if (arenaCount >= 28) break;

            inventory.setItem(slot, createArenaItem(arena));

            slot++;
            // After the seventh column the slot lands on a border column and skips two, so 16
            // becomes 17 and then 19. Rows fill 10-16, 19-25, 28-34 and 37-43.
            if (slot % 9 == 8 || slot % 9 == 0) {
                slot += 2;
            }

            arenaCount++;
        }

        addInfoItem();
    }

    private void addBorders() {
        ItemStack border = new ItemStack(getMaterial(
            "LIGHT_BLUE_STAINED_GLASS_PANE",
            "STAINED_GLASS_PANE"
        ), 1, (short) 3);
        ItemMeta meta = border.getItemMeta();
        meta.setDisplayName(" ");
        border.setItemMeta(meta);

        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, border);
            inventory.setItem(i + 45, border);
        }

        for (int i = 1; i < 5; i++) {
            inventory.setItem(i * 9, border);
            inventory.setItem(i * 9 + 8, border);
        }
    }

    private void addInfoItem() {
        ItemStack info = new ItemStack(getMaterial("BOOK", "BOOK"));
        ItemMeta meta = info.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Information");

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "Select an arena to join!");
        lore.add("");
        lore.add(ChatColor.GREEN + "✔ Available " + ChatColor.GRAY + "- Ready to join");
        lore.add(ChatColor.YELLOW + "⚠ Full " + ChatColor.GRAY + "- Arena is full");
        lore.add(ChatColor.RED + "✖ Disabled " + ChatColor.GRAY + "- Not available");
        lore.add("");

        meta.setLore(lore);
        info.setItemMeta(meta);
        inventory.setItem(49, info);
    }

    private ItemStack createArenaItem(Arena arena) {
        Material material;
        ChatColor nameColor;
        String icon;

        // The checks run in order, so a disabled arena shows red even when it is full, and a full
        // one shows gold whatever its state. Only enabled arenas that are not full are colored by
        // state.
        if (!arena.isEnabled()) {
            material = getMaterial("REDSTONE_BLOCK", "REDSTONE_BLOCK");
            nameColor = ChatColor.RED;
            icon = "✖";
        } else if (arena.isFull()) {
            material = getMaterial("GOLD_BLOCK", "GOLD_BLOCK");
            nameColor = ChatColor.YELLOW;
            icon = "⚠";
        } else if (arena.getGameState() == GameState.WAITING) {
            material = getMaterial("EMERALD_BLOCK", "EMERALD_BLOCK");
            nameColor = ChatColor.GREEN;
            icon = "✔";
        } else if (arena.getGameState() == GameState.STARTING || arena.getGameState() == GameState.IN_GAME) {
            material = getMaterial("DIAMOND_BLOCK", "DIAMOND_BLOCK");
            nameColor = ChatColor.AQUA;
            icon = "▶";
        } else {
            material = getMaterial("DIAMOND_BLOCK", "DIAMOND_BLOCK");
            nameColor = ChatColor.WHITE;
            icon = "●";
        }

        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(nameColor + icon + " " + arena.getName());

        List<String> lore = new ArrayList<>();
        lore.add("");
        // Count and maximum are read live from the arena each time the item is built, and they
        // change only on refresh.
        lore.add(ChatColor.GRAY + "Players: " + ChatColor.WHITE + arena.getPlayerCount() +
                ChatColor.GRAY + "/" + ChatColor.WHITE + arena.getMaxPlayers());
        lore.add(ChatColor.GRAY + "Status: " + getStatusText(arena));
        lore.add("");

        if (!arena.isEnabled()) {
            lore.add(ChatColor.RED + "Arena Disabled");
            lore.add(ChatColor.GRAY + "This arena is unavailable");
        } else if (arena.isFull()) {
            lore.add(ChatColor.YELLOW + "Arena Full");
            lore.add(ChatColor.GRAY + "Wait for a slot");
        } else if (arena.getGameState() == GameState.IN_GAME) {
            lore.add(ChatColor.AQUA + "Game In Progress");
            lore.add(ChatColor.GRAY + "Please wait");
        } else {
            lore.add(ChatColor.GREEN + "Click to Join!");
        }

        lore.add("");
        meta.setLore(lore);
        item.setItemMeta(meta);

        return item;
    }

    private String getStatusText(Arena arena) {
        switch (arena.getGameState()) {
            case WAITING:
                return ChatColor.GREEN + "Waiting";
            case STARTING:
                return ChatColor.YELLOW + "Starting";
            case IN_GAME:
                return ChatColor.AQUA + "Playing";
            case ENDING:
                return ChatColor.GOLD + "Ending";
            default:
                return ChatColor.GRAY + "Unknown";
        }
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    /**
     * Clearing first removes items for arenas no longer listed, and loadArenas re-adds the borders
     * and the info book.
     */
    public void refresh() {
        inventory.clear();
        loadArenas();
    }

    public Arena getArenaBySlot(int slot) {
        // Border columns, the top row and the bottom row (slots 45 and up) hold no arena and
        // return null.
        if (slot < 10 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8 || slot == 49) {
            return null;
        }

        // Reverses the placement layout: slot 19 gives row 1, column 0, index 7, the eighth arena.
        // An index past the end of the list returns null.
        int row = (slot / 9) - 1;
        int col = (slot % 9) - 1;
        int index = row * 7 + col;

        int currentIndex = 0;
        for (Arena arena : plugin.getArenaManager().getArenas()) {
            if (currentIndex == index) {
                return arena;
            }
            currentIndex++;
        }

        return null;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Look up a {@link Material} by its name, falling back to the given
     * alias when the first name is unknown.
     *
     * @param primary  Material name to try first
     * @param fallback Material name to use when {@code primary} is unknown
     * @return The {@link Material} resolved by {@link Compat}
     */
    private Material getMaterial(String primary, String fallback) {
        return Compat.material(primary, fallback);
    }
}
