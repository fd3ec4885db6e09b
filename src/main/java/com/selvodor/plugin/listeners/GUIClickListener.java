/*
 * Routes clicks in the plugin's menus by window title. In the arena selection, profile and
 * achievements windows every click is cancelled so no item can be taken, and a few slots trigger
 * actions. In the arena menu a content slot maps to an index into the arena manager's arena list,
 * and that arena is joined after a series of checks. The profile and achievements menus each have
 * one slot that opens another menu. Clicks in other windows are not touched.
 */
package com.selvodor.plugin.listeners;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.GameState;
import com.selvodor.plugin.gui.AchievementsGUI;
import com.selvodor.plugin.gui.StatsGUI;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GUIClickListener implements Listener {

    private final SelvodorPlugin plugin;

    public GUIClickListener(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        Inventory inventory = event.getInventory();

        if (inventory == null) return;

        // Matching is on the view title, so any window whose title contains these words is handled
        // here.
        String title = event.getView().getTitle();

        // Arena selection GUI - prevent any item movement
        if (title.toUpperCase().contains("SELVODOR ARENAS") ||
                title.toUpperCase().contains("SELVODOR") ||
                title.contains("Выбор арены")) {

            // Cancel ALL clicks in this inventory
            event.setCancelled(true);

            handleArenaSelection(player, event.getRawSlot(), inventory);
            return;
        }

        // Profile GUI
        if (title.contains("Profile")) {
            event.setCancelled(true);

            // Raw slot 40 opens the achievements menu, and raw slot 49 in that menu opens the
            // stats menu.
            if (event.getRawSlot() == 40) {
                new AchievementsGUI(plugin, player).open(player);
            }
            return;
        }

        // Achievements GUI
        if (title.contains("Achievements")) {
            event.setCancelled(true);

            if (event.getRawSlot() == 49) {
                new StatsGUI(plugin, player).open(player);
            }
            return;
        }
    }

    private void handleArenaSelection(Player player, int slot, Inventory inventory) {
        // Only handle clicks in the content area (rows 1-4, excluding edges)
        // Slots in glass panes should be ignored
        if (slot < 0 || slot >= 54) return;

        ItemStack clickedItem = inventory.getItem(slot);
        if (clickedItem == null) return;

        // Skip glass panes (border)
        if (slot < 10 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8 || slot == 49) {
            return;
        }

        // Calculate which arena was clicked
        int row = (slot / 9) - 1; // 0-3 (4 rows of content)
        int col = (slot % 9) - 1; // 0-6 (7 columns, excluding edges)
        // For example, slot 20 gives row 20/9-1 = 1, col 20%9-1 = 1 and index 1*7+1 = 8, the ninth
        // arena in the list's iteration order. The click does nothing if there are fewer arenas.
        int index = row * 7 + col;

        // Get arena at this index
        int currentIndex = 0;
        for (Arena arena : plugin.getArenaManager().getArenas()) {
            if (currentIndex == index) {
                joinArena(player, arena);
                return;
            }
            currentIndex++;
        }
    }

    private void joinArena(Player player, Arena arena) {
        // Closed first so the menu disappears on every outcome, including each rejection below.
        player.closeInventory();

        if (!arena.isEnabled()) {
            player.sendMessage(plugin.getMessageManager().getPrefix() + "§cThis arena is disabled!");
            return;
        }

        if (arena.isFull()) {
            player.sendMessage(plugin.getMessageManager().getPrefix() + "§cArena is full!");
            return;
        }

        if (arena.getGameState() != GameState.WAITING) {
            player.sendMessage(plugin.getMessageManager().getPrefix() + "§cGame already started!");
            return;
        }

        if (plugin.getArenaManager().isInArena(player)) {
            player.sendMessage(plugin.getMessageManager().getPrefix() + "§cYou're already in a game!");
            return;
        }

        // Updates both the arena's own player list and the manager's player-to-arena mapping,
        // which the other listeners use to find the player's arena.
        arena.addPlayer(player.getUniqueId());
        plugin.getArenaManager().setPlayerArena(player, arena);

        // Just teleport to lobby
        player.teleport(arena.getWaitingLobby());

        // Simple waiting message
        int current = arena.getPlayerCount();
        int max = arena.getMaxPlayers();
        // Uses the count after this player was added. For example, a minimum of 4 with 1 player
        // present sends "Need 3 more".
        int needed = arena.getMinPlayers() - current;

        String joinMsg = "§e" + player.getName() + " §7has joined §7(§e" + current + "§7/§e" + max + "§7)";

        for (UUID uuid : arena.getPlayers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.sendMessage(joinMsg);
                if (needed > 0 && current < arena.getMinPlayers()) {
                    p.sendMessage("§7Need §e" + needed + " §7more player(s) to start!");
                }
            }
        }

        // Start game if ready
        if (arena.canStart() && !plugin.getGameManager().isGameRunning(arena)) {
            plugin.getGameManager().startGame(arena);
        }
    }
}
