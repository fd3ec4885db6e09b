/*
 * Runs a chest-menu wizard that walks a player through six arena settings in a fixed order, plus
 * an optional podium and a player-count screen. Each player's SetupSession in activeSessions holds
 * the arena being edited, the region-corner state and the last activity time. startSetup must
 * create that session before the click and interact handlers do anything, since both return early
 * when none exists. Setup-menu clicks are routed by raw slot to the step, podium, settings,
 * complete, guide or exit handlers, and each change is saved through the arena manager before the
 * menu is rebuilt. Region corners come from right-clicks on blocks while regionMode is nonzero,
 * and a repeating task sends hints to players idle past a configured delay.
 */
package com.selvodor.plugin.gui;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.utils.Compat;
import com.selvodor.plugin.utils.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles inventory clicks, block interactions and quits for the wizard. Its menus are created
 * with a null owner, so they are recognised only by their title text.
 */
public class SetupGUI implements Listener {

    /**
     * Setup menu titles are this prefix followed by a colour code and the arena name.
     * onInventoryClick treats any view whose title starts with it as the setup menu.
     */
    private static final String MENU_PREFIX    = Palette.title() + "Arena Setup: ";
    private static final String SETTINGS_TITLE = Palette.title() + "Arena Settings";

    private final SelvodorPlugin plugin;
    /**
     * Keyed by player UUID, so a player has at most one session, and startSetup replaces an
     * earlier one. Entries are read and changed by the event handlers and by the repeating hint
     * task.
     */
    private final Map<UUID, SetupSession> activeSessions;

    // Slots in the setup menu
    private static final int[] STEP_SLOTS = {10, 11, 12, 13, 14, 15};
    /**
     * STEP_SLOTS above is indexed by Step ordinal, so it needs at least one slot per Step, or
     * openSetupMenu runs past its end. The podium sits in slot 16, right after the last step slot
     * 15.
     */
    private static final int SLOT_PODIUM = 16;
    private static final int SLOT_SETTINGS = 30;
    private static final int SLOT_COMPLETE = 40;
    private static final int SLOT_GUIDE = 48;
    private static final int SLOT_EXIT = 50;

    /**
     * Declaration order is the wizard order. The ordinal is the index into STEP_SLOTS and, plus
     * one, the step number shown to players.
     */
    private enum Step {
        /**
         * Each pair of icon names is resolved through Compat.material. REGION alone has two
         * description lines; sendHint only ever shows the first.
         */
        REGION("Arena Region", "WOODEN_AXE", "WOOD_AXE",
                "The playable area. Right-click two opposite corners.",
                "Both corners must be at least the required size apart."),
        GAME_SPAWN("Game Spawn", "EMERALD", "EMERALD",
                "Where every player is teleported when a microgame starts."),
        WAITING_LOBBY("Waiting Lobby", "CLOCK", "WATCH",
                "Where players wait before the game begins."),
        LOBBY_SPAWN("Lobby Spawn", "RED_BED", "BED",
                "Where players are sent after the game ends."),
        WINNER("Winner Teleport", "LIME_STAINED_GLASS", "STAINED_GLASS",
                "The green platform winners are sent to each round."),
        LOSER("Loser Teleport", "RED_STAINED_GLASS", "STAINED_GLASS",
                "The red platform losers are sent to each round.");

        final String title;
        final String modernIcon;
        final String legacyIcon;
        final String[] description;

        Step(String title, String modernIcon, String legacyIcon, String... description) {
            this.title = title;
            this.modernIcon = modernIcon;
            this.legacyIcon = legacyIcon;
            this.description = description;
        }

        /**
         * REGION counts as done only with a region object, both corners set and a size that passes
         * meetsRegionSize for the configured minimum. The other steps only need a non-null
         * location. So a region whose corners are too close together keeps REGION incomplete and
         * locks every later step.
         */
        boolean isComplete(SelvodorPlugin plugin, Arena arena) {
            switch (this) {
                case REGION:
                    return arena.getGameRegion() != null
                            && arena.getGameRegion().isComplete()
                            && arena.meetsRegionSize(plugin.getConfigManager().getMinRegionSize());
                case GAME_SPAWN:
                    return arena.getGameSpawn() != null;
                case WAITING_LOBBY:
                    return arena.getWaitingLobby() != null;
                case LOBBY_SPAWN:
                    return arena.getLobbySpawn() != null;
                case WINNER:
                    return arena.getWinnerTeleport() != null;
                case LOSER:
                    return arena.getLoserTeleport() != null;
                default:
                    return false;
            }
        }
    }

    /** First incomplete step index (0-based). Equals the step count when all done. */
    private int firstIncompleteStep(Arena arena) {
        // Scans in declaration order and stops at the first gap, so later steps that are already
        // set do not count. Example: REGION done, GAME_SPAWN missing, LOBBY_SPAWN set gives 1.
        Step[] steps = Step.values();
        for (int i = 0; i < steps.length; i++) {
            if (!steps[i].isComplete(plugin, arena)) {
                return i;
            }
        }
        // Returns 6 here, one past the last valid index, so callers must check before indexing
        // Step.values() with the result.
        return steps.length;
    }

    /**
     * True only when the scan got past all six steps without finding a gap.
     */
    private boolean allRequiredComplete(Arena arena) {
        return firstIncompleteStep(arena) >= Step.values().length;
    }

    private static class SetupSession {
        final Arena arena;
        /**
         * beginRegionSelection sets this to 1 or 2, and the first corner click moves it from 1 to
         * 2. A successful second corner or cancelRegionSelection puts it back to 0.
         */
        int regionMode = 0;   // 0 = idle, 1 = expecting corner 1, 2 = expecting corner 2
        /**
         * Refreshed on menu clicks, region clicks, cancelling and after each hint. The hint task
         * measures idle time from this value.
         */
        long lastActivityMs;

        SetupSession(Arena arena) {
            this.arena = arena;
            this.lastActivityMs = System.currentTimeMillis();
        }

        void touch() {
            this.lastActivityMs = System.currentTimeMillis();
        }
    }

    /**
     * Starts the repeating hint task as soon as the instance is built, so each instance schedules
     * its own timer.
     */
    public SetupGUI(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.activeSessions = new HashMap<>();
        startHintTask();
    }

    /**
     * A new session always starts with regionMode 0, so calling this again discards any region
     * selection in progress.
     */
    public void startSetup(Player player, Arena arena, boolean isFirstTime) {
        SetupSession session = new SetupSession(arena);
        activeSessions.put(player.getUniqueId(), session);

        openSetupMenu(player, arena);

        if (isFirstTime) {
            player.sendMessage("");
            player.sendMessage(Palette.title() + "Arena Setup Wizard");
            player.sendMessage("§7Complete the steps §6in order§7. Each step unlocks the next one.");
            player.sendMessage("§7Start with the §6Arena Region§7 — it defines the playable area.");
            player.sendMessage("");
        }
    }

    public void openSetupMenu(Player player, Arena arena) {
        // 54-slot chest (six rows) with no owner. The title here is exactly what onInventoryClick
        // matches with startsWith.
        Inventory inv = Bukkit.createInventory(null, 54, MENU_PREFIX + "§7" + arena.getName());

        // Computed once and passed to every step item and the guide, so they all agree on which
        // step is current.
        int current = firstIncompleteStep(arena);
        Step[] steps = Step.values();

        for (int i = 0; i < steps.length; i++) {
            inv.setItem(STEP_SLOTS[i], buildStepItem(arena, steps[i], i, current));
        }

        // Gates both the podium item and the complete button.
        boolean requiredDone = allRequiredComplete(arena);

        inv.setItem(SLOT_PODIUM, buildPodiumItem(arena, requiredDone));

        inv.setItem(SLOT_SETTINGS, createItem(
                getMaterial("COMPARATOR", "REDSTONE_COMPARATOR"),
                Palette.title() + "Arena Settings §7(optional)",
                "§7Min players: §6" + arena.getMinPlayers(),
                "§7Max players: §6" + arena.getMaxPlayers(),
                "",
                "§6Click to change"));

        inv.setItem(SLOT_COMPLETE, buildCompleteItem(arena, requiredDone));

        inv.setItem(SLOT_GUIDE, buildGuideItem(arena, current));

        inv.setItem(SLOT_EXIT, createItem(
                getMaterial("BARRIER", "BARRIER"),
                "§c§lExit Setup",
                "§7Close the wizard"));

        player.openInventory(inv);
    }

    /**
     * A step is unlocked when its index is at most the current step, so finished steps and the
     * current one are clickable and later ones are not. Status follows completion first. A step
     * set earlier but sitting after a gap shows "Done" in green, yet keeps the iron-bars icon
     * because it is locked.
     */
    private ItemStack buildStepItem(Arena arena, Step step, int index, int current) {
        boolean complete = step.isComplete(plugin, arena);
        boolean unlocked = (index <= current);

        String status;
        String action;
        if (complete) {
            status = "§a✓ Done";
            action = "§7Click to redo this step";
        } else if (unlocked) {
            status = "§6➜ Current step";
            action = "§6Click to set";
        } else {
            status = "§c✗ Locked";
            action = "§cFinish the previous step first";
        }

        Material icon = unlocked
                ? getMaterial(step.modernIcon, step.legacyIcon)
                : getMaterial("IRON_BARS", "IRON_FENCE");   // "locked" look

        String namePrefix = complete ? "§a" : (unlocked ? "§6" : "§c");

        List<String> lore = new ArrayList<>();
        lore.add("§7Step " + (index + 1) + " of " + Step.values().length);
        for (String line : step.description) {
            lore.add("§7" + line);
        }
        lore.add(status);
        lore.add(action);

        // Region step: show current size once corners are set
        if (step == Step.REGION && arena.getGameRegion() != null && arena.getGameRegion().isComplete()) {
            int min = plugin.getConfigManager().getMinRegionSize();
            boolean okSize = arena.meetsRegionSize(min);
            String sizeColor = okSize ? "§a" : "§c";
            // Overwrites the first lore line ("Step 1 of 6") instead of adding one. Example:
            // corners 20x15 apart with a minimum of 25 show red "Size: 20x15 (min 25x25)".
            lore.set(0, sizeColor + "Size: " + arena.getRegionSizeX() + "x" + arena.getRegionSizeZ()
                    + "§7 (min " + min + "x" + min + ")");
        }

        return createItem(icon, namePrefix + "§l" + step.title, lore.toArray(new String[0]));
    }

    /**
     * While the required steps are unfinished, the item shows as locked whether or not a podium is
     * already stored.
     */
    private ItemStack buildPodiumItem(Arena arena, boolean unlocked) {
        boolean set = arena.getPodiumLocation() != null;
        if (!unlocked) {
            return createItem(getMaterial("IRON_BARS", "IRON_FENCE"),
                    "§c§lPodium §7(optional)",
                    "§7Where the top 3 are shown after a game.",
                    "§c✗ Locked",
                    "§cFinish the required steps first");
        }
        return createItem(getMaterial("GOLD_BLOCK", "GOLD_BLOCK"),
                Palette.title() + "Podium §7(optional)",
                "§7Where the top 3 are shown after a game.",
                set ? "§a✓ Set" : "§7○ Not set",
                "§6Click to set to your position");
    }

    /**
     * Checked in priority order: an enabled arena shows the live notice regardless of its steps,
     * then the enable button, then the incomplete notice.
     */
    private ItemStack buildCompleteItem(Arena arena, boolean requiredDone) {
        if (arena.isEnabled()) {
            return createItem(getMaterial("ORANGE_DYE", "INK_SACK"),
                    Palette.title() + "Arena Enabled",
                    "§a✓ This arena is live",
                    "",
                    "§7To edit it, disable first:",
                    "§6/selvodor disable " + arena.getName());
        }
        if (requiredDone) {
            return createItem(getMaterial("LIME_DYE", "INK_SACK"),
                    "§a§lComplete & Enable",
                    "§a✓ All steps done",
                    "§7Click to enable the arena now");
        }
        int current = firstIncompleteStep(arena);
        // When requiredDone is false, current is already below 6. Math.min only keeps the index in
        // range if the two checks ever disagree.
        Step next = Step.values()[Math.min(current, Step.values().length - 1)];
        return createItem(getMaterial("GRAY_DYE", "INK_SACK"),
                "§c§lSetup Incomplete",
                "§7Finish all steps to enable.",
                "§cNext: " + next.title);
    }

    /**
     * Marks each step as done, current (the first gap) or not reached, the same way sendChatGuide
     * does in chat.
     */
    private ItemStack buildGuideItem(Arena arena, int current) {
        List<String> lore = new ArrayList<>();
        lore.add("§7Follow the steps in order:");
        Step[] steps = Step.values();
        for (int i = 0; i < steps.length; i++) {
            boolean complete = steps[i].isComplete(plugin, arena);
            String mark = complete ? "§a✓ " : (i == current ? "§6➜ " : "§c✗ ");
            String colour = complete ? "§a" : (i == current ? "§6" : "§7");
            lore.add(mark + colour + (i + 1) + ". " + steps[i].title);
        }
        lore.add("");
        lore.add("§7Tip: you can also use WorldEdit, then §6/selvodor setup "
                + arena.getName() + " wand");
        return createItem(getMaterial("BOOK", "BOOK"),
                Palette.title() + "Setup Guide",
                lore.toArray(new String[0]));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // The settings screen has a fixed title, so it is matched exactly and every click on it is
        // cancelled before being handled.
        if (title.equals(SETTINGS_TITLE)) {
            event.setCancelled(true);
            handleSettingsClick(player, event);
            return;
        }
        if (!title.startsWith(MENU_PREFIX)) return;

        // Cancelling before any other check means no item can be moved in either inventory while
        // this view is open, even clicks that reach no handler.
        event.setCancelled(true);
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        SetupSession session = activeSessions.get(player.getUniqueId());
        // A menu left open after exit or quit has no session behind it and ignores clicks.
        if (session == null) return;
        session.touch();
        Arena arena = session.arena;

        // Raw slots 0 to 53 are the chest and 54 and up are the player's own inventory, so
        // bottom-inventory clicks match none of the slot constants.
        int slot = event.getRawSlot();

        // Step items
        for (int i = 0; i < STEP_SLOTS.length; i++) {
            if (slot == STEP_SLOTS[i]) {
                handleStepClick(player, session, Step.values()[i], i);
                return;
            }
        }

        // The menu already shows the podium as locked, but the click is checked again here.
        // setPodium then checks whether the arena is enabled.
        if (slot == SLOT_PODIUM) {
            if (!allRequiredComplete(arena)) {
                deny(player, "Finish the required steps before the podium.");
                return;
            }
            setPodium(player, arena);
        } else if (slot == SLOT_SETTINGS) {
            openSettingsMenu(player, arena);
        } else if (slot == SLOT_COMPLETE) {
            completeSetup(player, arena);
        } else if (slot == SLOT_GUIDE) {
            sendChatGuide(player, arena);
        } else if (slot == SLOT_EXIT) {
            exitSetup(player);
        }
    }

    private void handleStepClick(Player player, SetupSession session, Step step, int index) {
        Arena arena = session.arena;

        if (arena.isEnabled()) {
            deny(player, "This arena is enabled. Disable it first: /selvodor disable " + arena.getName());
            return;
        }

        // Example: with current 2, clicking step index 1 redoes it, index 2 sets it, and index 4
        // is denied.
        int current = firstIncompleteStep(arena);
        // Allow re-doing completed steps and the current step, but not future ones
        if (index > current) {
            deny(player, "Complete the earlier steps first — setup is sequential.");
            return;
        }

        // The region is not set from this click. The menu closes and the corners come from later
        // block clicks in onPlayerInteract.
        if (step == Step.REGION) {
            beginRegionSelection(player, session);
            return;
        }

        // Each location step stores the player's own position, facing included, at the moment of
        // the click.
        switch (step) {
            case GAME_SPAWN:
                arena.setGameSpawn(player.getLocation());
                break;
            case WAITING_LOBBY:
                arena.setWaitingLobby(player.getLocation());
                break;
            case LOBBY_SPAWN:
                arena.setLobbySpawn(player.getLocation());
                break;
            case WINNER:
                arena.setWinnerTeleport(player.getLocation());
                break;
            case LOSER:
                arena.setLoserTeleport(player.getLocation());
                break;
            default:
                break;
        }
        // Every change saves all arenas, then the menu is rebuilt so the locks and marks reflect
        // the new state.
        plugin.getArenaManager().saveArenas();
        confirm(player, step.title + " set!");
        announceNext(player, arena);
        openSetupMenu(player, arena);
    }

    /**
     * The caller has already checked the required steps; this method only rejects enabled arenas.
     */
    private void setPodium(Player player, Arena arena) {
        if (arena.isEnabled()) {
            deny(player, "This arena is enabled. Disable it first: /selvodor disable " + arena.getName());
            return;
        }
        arena.setPodiumLocation(player.getLocation());
        plugin.getArenaManager().saveArenas();
        confirm(player, "Podium location set!");
        openSetupMenu(player, arena);
    }

    private void beginRegionSelection(Player player, SetupSession session) {
        Arena arena = session.arena;
        boolean pos1Set = arena.getGameRegion() != null && arena.getGameRegion().getPos1() != null;
        // If corner 1 already exists, selection resumes at corner 2. Redoing a finished region
        // therefore keeps corner 1 and only replaces corner 2.
        session.regionMode = pos1Set ? 2 : 1;
        session.touch();
        // Closes the menu so the player can click blocks in the world.
        player.closeInventory();

        int min = plugin.getConfigManager().getMinRegionSize();
        player.sendMessage("");
        player.sendMessage(Palette.title() + "Region Selection");
        player.sendMessage("§7Right-click a block to set §6corner " + session.regionMode + "§7.");
        player.sendMessage("§7The arena must be at least §6" + min + "x" + min + "§7 blocks.");
        player.sendMessage("§7Cancel: §6/selvodor setup " + arena.getName() + " cancel");
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        SetupSession session = activeSessions.get(player.getUniqueId());
        // Only players mid-selection are affected. Every other interaction passes through
        // untouched.
        if (session == null || session.regionMode == 0) return;

        if (!event.hasBlock() || event.getClickedBlock() == null) return;
        // The name test accepts both right-click actions, but the hasBlock check above has already
        // ruled out clicks on air.
        if (!event.getAction().name().contains("RIGHT_CLICK")) return;

        // Cancelling stops the clicked block from reacting, such as a door opening or a block
        // being placed.
        event.setCancelled(true);
        session.touch();
        Arena arena = session.arena;

        // Starts an empty region with both corners null, which getPos1 and setPos1 then fill in.
        if (arena.getGameRegion() == null) {
            arena.setGameRegion(new ArenaRegion(null, null));
        }

        if (session.regionMode == 1) {
            arena.getGameRegion().setPos1(event.getClickedBlock().getLocation());
            session.regionMode = 2;
            plugin.getArenaManager().saveArenas();
            confirm(player, "Corner 1 set!");
            player.sendMessage("§7Now right-click the §6opposite corner§7 for corner 2.");
            return;
        }

        // Mode 2 — corner 2. A click on corner 1's block is the same click again, as dual-hand
        // servers send it once more for the off hand, and is ignored.
        if (event.getClickedBlock().getLocation().equals(arena.getGameRegion().getPos1())) return;
        arena.getGameRegion().setPos2(event.getClickedBlock().getLocation());

        // On failure corner 2 is cleared and saved while regionMode stays 2, so the player's next
        // right-click is another try at corner 2. Example: minimum 25 and corners 30 by 10 apart
        // is rejected as "30x10".
        int min = plugin.getConfigManager().getMinRegionSize();
        if (!arena.meetsRegionSize(min)) {
            String size = arena.getRegionSizeX() + "x" + arena.getRegionSizeZ();
            arena.getGameRegion().setPos2(null);
            plugin.getArenaManager().saveArenas();
            deny(player, "Too small: " + size + " — need at least " + min + "x" + min + ".");
            player.sendMessage("§7Right-click a corner farther away (both sides ≥ §6" + min + "§7).");
            return;
        }

        // Success ends the selection and calls captureDefaultLayout before saving, which the
        // confirmation reports as "layout saved".
        session.regionMode = 0;
        arena.captureDefaultLayout();
        plugin.getArenaManager().saveArenas();
        confirm(player, "Region set (" + arena.getRegionSizeX() + "x" + arena.getRegionSizeZ()
                + ") and layout saved!");
        announceNext(player, arena);

        // Reopens the menu 5 server ticks later, outside this interact event, rather than directly
        // inside it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> openSetupMenu(player, arena), 5L);
    }

    /** Cancels a pending region selection; returns whether one was active. */
    public boolean cancelRegionSelection(Player player) {
        SetupSession session = activeSessions.get(player.getUniqueId());
        if (session == null || session.regionMode == 0) return false;
        // The session itself stays, so the menu keeps working, and any corner already stored stays
        // on the arena.
        session.regionMode = 0;
        session.touch();
        return true;
    }

    private void openSettingsMenu(Player player, Arena arena) {
        // 27-slot screen. Slots 11, 15 and 22 here must match the cases in handleSettingsClick.
        Inventory inv = Bukkit.createInventory(null, 27, SETTINGS_TITLE);

        inv.setItem(11, createItem(getMaterial("PLAYER_HEAD", "SKULL_ITEM"),
                Palette.title() + "Minimum Players",
                "§7Current: §6" + arena.getMinPlayers(),
                "§aLeft-click: +1",
                "§cRight-click: -1"));

        inv.setItem(15, createItem(getMaterial("PLAYER_HEAD", "SKULL_ITEM"),
                Palette.title() + "Maximum Players",
                "§7Current: §6" + arena.getMaxPlayers(),
                "§aLeft-click: +1",
                "§cRight-click: -1"));

        inv.setItem(22, createItem(getMaterial("ARROW", "ARROW"),
                Palette.title() + "Back",
                "§7Return to the setup menu"));

        player.openInventory(inv);
    }

    private void handleSettingsClick(Player player, InventoryClickEvent event) {
        SetupSession session = activeSessions.get(player.getUniqueId());
        if (session == null) return;
        session.touch();
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        Arena arena = session.arena;
        // Slot 22 (Back) is still allowed on an enabled arena, so the player can return to the
        // setup menu.
        if (arena.isEnabled() && event.getRawSlot() != 22) {
            deny(player, "This arena is enabled. Disable it first: /selvodor disable " + arena.getName());
            player.closeInventory();
            return;
        }

        switch (event.getRawSlot()) {
            case 11:
                // Minimum rises only while below the maximum and falls only while above 2, keeping
                // it between 2 and the maximum. Example: min 2, max 8 — right-click does nothing,
                // left-click gives 3.
                if (event.isLeftClick() && arena.getMinPlayers() < arena.getMaxPlayers()) {
                    arena.setMinPlayers(arena.getMinPlayers() + 1);
                } else if (event.isRightClick() && arena.getMinPlayers() > 2) {
                    arena.setMinPlayers(arena.getMinPlayers() - 1);
                }
                // Saves and redraws even when neither bound let the value change.
                plugin.getArenaManager().saveArenas();
                openSettingsMenu(player, arena);
                break;
            case 15:
                // Maximum has no upper cap here and falls only while above the minimum, so it
                // never drops below min.
                if (event.isLeftClick()) {
                    arena.setMaxPlayers(arena.getMaxPlayers() + 1);
                } else if (event.isRightClick() && arena.getMaxPlayers() > arena.getMinPlayers()) {
                    arena.setMaxPlayers(arena.getMaxPlayers() - 1);
                }
                plugin.getArenaManager().saveArenas();
                openSettingsMenu(player, arena);
                break;
            case 22:
                openSetupMenu(player, arena);
                break;
            default:
                break;
        }
    }

    /**
     * Enabling requires all six steps to be done. The podium and player counts are left as they
     * are.
     */
    private void completeSetup(Player player, Arena arena) {
        if (arena.isEnabled()) {
            deny(player, "Arena is already enabled.");
            exitSetup(player);
            return;
        }
        // Lists every unfinished step, not just the first. For a region with both corners set but
        // too small, it adds the measured size against the minimum.
        if (!allRequiredComplete(arena)) {
            int min = plugin.getConfigManager().getMinRegionSize();
            player.sendMessage("§cSetup incomplete. Remaining:");
            for (Step step : Step.values()) {
                if (!step.isComplete(plugin, arena)) {
                    String extra = "";
                    if (step == Step.REGION && arena.getGameRegion() != null
                            && arena.getGameRegion().isComplete()) {
                        extra = " (" + arena.getRegionSizeX() + "x" + arena.getRegionSizeZ()
                                + ", need " + min + "x" + min + ")";
                    }
                    player.sendMessage("§c  • " + step.title + extra);
                }
            }
            Compat.sound(player, "VILLAGER_NO");
            return;
        }

        // Captures the layout again just before enabling, so the stored layout matches the arena
        // as it is now, not as it was when the region was picked.
        arena.captureDefaultLayout();
        arena.setEnabled(true);
        plugin.getArenaManager().saveArenas();

        // The hologram manager may be null, in which case enabling goes ahead without a hologram.
        if (plugin.getHologramManager() != null) {
            plugin.getHologramManager().createArenaHologram(arena);
        }

        player.sendMessage("");
        player.sendMessage(Palette.title() + "Arena Ready!");
        player.sendMessage("§a✓ " + arena.getName() + " is now enabled and playable.");
        player.sendMessage("§7It will auto-restore after every microgame.");
        player.sendMessage("");
        Compat.sound(player, "LEVEL_UP");
        exitSetup(player);
    }

    private void exitSetup(Player player) {
        // With the session gone, a menu still on screen ignores clicks and any region selection
        // ends.
        activeSessions.remove(player.getUniqueId());
        player.closeInventory();
        player.sendMessage("§6Exited setup.");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the session on quit discards any region selection in progress. Corners already
        // saved stay on the arena.
        activeSessions.remove(event.getPlayer().getUniqueId());
    }

    // ------------------------------------------------------------------
    // Hint system — remind players who idle mid-setup
    // ------------------------------------------------------------------

    private void startHintTask() {
        // Runs on the main thread every 100 ticks (5 seconds at 20 ticks per second), first after
        // the same delay. The delay setting is read on each run, so changing it takes effect
        // without a restart.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            int delaySeconds = plugin.getConfigManager().getSetupHintDelaySeconds();
            // A delay of zero or less turns hints off entirely. The task still runs every 5
            // seconds, but it returns early.
            if (delaySeconds <= 0 || activeSessions.isEmpty()) return;

            long now = System.currentTimeMillis();
            // Example: a delay of 60 seconds gives 60000 ms, so a player idle for at least a
            // minute gets a hint.
            long threshold = delaySeconds * 1000L;

            for (Map.Entry<UUID, SetupSession> entry : activeSessions.entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                SetupSession session = entry.getValue();
                // Offline players are skipped but keep their map entry. onPlayerQuit is what
                // removes it.
                if (player == null) continue;
                // Enabled arenas need no setup, so their sessions never get hints.
                if (session.arena.isEnabled()) continue;
                if (now - session.lastActivityMs < threshold) continue;

                sendHint(player, session.arena);
                session.touch(); // don't spam — wait another full interval
            }
        }, 100L, 100L); // check every 5 seconds
    }

    private void sendHint(Player player, Arena arena) {
        if (allRequiredComplete(arena)) {
            player.sendMessage("§6Hint: §7everything is set — click §6Complete & Enable§7 to finish.");
            return;
        }
        int current = firstIncompleteStep(arena);
        // Cannot be 6 here, because the all-complete case returned above.
        Step step = Step.values()[current];
        player.sendMessage("§6Hint: §7you still need to set §6" + step.title
                + "§7 (step " + (current + 1) + " of " + Step.values().length + ").");
        if (step.description.length > 0) {
            player.sendMessage("§7  " + step.description[0]);
        }
        Compat.sound(player, "CLICK", 0.6f, 1.2f);
    }

    /**
     * After each change, tells the player either the next step's title or that everything is ready
     * to enable.
     */
    private void announceNext(Player player, Arena arena) {
        if (allRequiredComplete(arena)) {
            player.sendMessage("§aAll steps done! §7Click §6Complete & Enable§7 in the menu.");
        } else {
            Step next = Step.values()[firstIncompleteStep(arena)];
            player.sendMessage("§7Next: §6" + next.title);
        }
    }

    /**
     * Sends the same done, current and not-reached marks as the guide item, as chat lines.
     */
    private void sendChatGuide(Player player, Arena arena) {
        int current = firstIncompleteStep(arena);
        Step[] steps = Step.values();
        player.sendMessage("");
        player.sendMessage(Palette.title() + "Setup Guide — §7" + arena.getName());
        for (int i = 0; i < steps.length; i++) {
            boolean complete = steps[i].isComplete(plugin, arena);
            String mark = complete ? "§a✓" : (i == current ? "§6➜" : "§c✗");
            String colour = complete ? "§a" : (i == current ? "§6" : "§7");
            player.sendMessage(mark + " " + colour + (i + 1) + ". " + steps[i].title);
        }
        player.sendMessage("");
    }

    private void confirm(Player player, String message) {
        player.sendMessage("§a✓ " + message);
        Compat.sound(player, "LEVEL_UP");
    }

    private void deny(Player player, String message) {
        player.sendMessage("§c✗ " + message);
        Compat.sound(player, "VILLAGER_NO");
    }

    /**
     * Builds a menu icon with a name and lore. If the item has no meta, it is returned bare. Any
     * exception from adding the hide flags is swallowed, so name and lore are still applied.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            try {
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            } catch (Exception ignored) {}
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Passes the pair of material names to Compat.material and returns its result.
     */
    private Material getMaterial(String modern, String legacy) {
        return Compat.material(modern, legacy);
    }

    public boolean hasActiveSession(UUID playerId) {
        return activeSessions.containsKey(playerId);
    }

    /**
     * Returns null when the player has no session.
     */
    public String getSessionArenaName(UUID playerId) {
        SetupSession session = activeSessions.get(playerId);
        return session != null ? session.arena.getName() : null;
    }
}
