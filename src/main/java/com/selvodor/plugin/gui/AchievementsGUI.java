/*
 * Builds a 54-slot chest view of one player's achievements at construction time. loadAchievements
 * reads that player's unlocked set, per-achievement progress and stats from the plugin managers.
 * It places one item per achievement in the inner 7x4 grid, then adds a border, a back arrow and a
 * summary item. Each achievement item is a lime dye or a barrier whose lore shows the category and
 * description, plus a progress bar and requirement text while it is locked. open shows the same
 * inventory to whichever player is passed, and every material is resolved through Compat from
 * candidate names.
 */
package com.selvodor.plugin.gui;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.managers.Achievement;
import com.selvodor.plugin.managers.StatsManager;
import com.selvodor.plugin.utils.Compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class AchievementsGUI {

    private final SelvodorPlugin plugin;
    /**
     * The player whose achievements and stats are shown; the viewer passed to open may be someone
     * else.
     */
    private final Player target;
    private final Inventory inventory;

    private static final ChatColor PRIMARY = ChatColor.AQUA;
    private static final ChatColor ACCENT = ChatColor.GOLD;

    public AchievementsGUI(SelvodorPlugin plugin, Player target) {
        this.plugin = plugin;
        this.target = target;
        // 54 slots give six rows of nine, numbered 0 to 53, and the grid and border arithmetic
        // below depends on that.
        this.inventory = Bukkit.createInventory(null, 54,
                ACCENT + "" + ChatColor.BOLD + "🏅 Achievements");
        loadAchievements();
    }

    private void loadAchievements() {
        Set<Achievement> unlocked = plugin.getAchievementManager().getAchievements(target.getUniqueId());
        Map<Achievement, Double> progress = plugin.getAchievementManager().getAchievementProgress(target.getUniqueId());
        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(target.getUniqueId());

        // Slot 10 is the second row's second column, the first cell inside the border.
        int slot = 10;

        for (Achievement achievement : Achievement.values()) {
            // When the slot reaches a right-border column it jumps two to the next row's first
            // inner cell, so after 16 comes 17, which is raised to 19. Rows therefore fill 10-16,
            // 19-25, 28-34 and 37-43.
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2;
            }
            // Slot 44 is the last inner row's right border, so at most 28 achievements are shown
            // and any later enum constants are not placed.
            if (slot >= 44) {
                break;
            }

            boolean isUnlocked = unlocked.contains(achievement);

            ItemStack item = createAchievementItem(achievement, isUnlocked,
                    progress.get(achievement), stats);

            inventory.setItem(slot, item);
            slot++;
        }

        // The border is laid after the grid on slots the grid never uses. The back button and
        // summary come after it because they overwrite the border panes in slots 49 and 4.
        addBorders();
        addBackButton();
        // The total counts every achievement, including any beyond the 28 shown.
        addProgressInfo(unlocked.size(), Achievement.values().length);
    }

    /**
     * The icon, the name mark and the lore all branch on the same unlocked flag. Locked items also
     * get the percentage, bar and requirement lines built from progress and stats.
     */
    private ItemStack createAchievementItem(Achievement achievement, boolean unlocked,
            double progress, StatsManager.PlayerStats stats) {

        ItemStack item;

        // Completed achievements show a lime dye, locked ones a barrier
        if (unlocked) {
            item = getCompletedAchievementIcon();
        } else {
            item = new ItemStack(getMaterial("BARRIER", "BARRIER"));
        }

        // The meta is edited here and written back with setItemMeta further down; edits are not
        // placed on the item without that step.
        ItemMeta meta = item.getItemMeta();

        if (unlocked) {
            meta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "✓ " + achievement.getName());
        } else {
            meta.setDisplayName(ChatColor.GRAY + "" + ChatColor.BOLD + "✗ " + achievement.getName());
        }

        List<String> lore = new ArrayList<>();
        lore.add("");
        // The enum name with underscores turned to spaces, so GAMES_WON reads "GAMES WON".
        lore.add(ChatColor.YELLOW + "Category: " + ChatColor.WHITE +
                achievement.getType().toString().replace("_", " "));
        lore.add("");
        lore.add(ChatColor.WHITE + achievement.getDescription());
        lore.add("");

        if (unlocked) {
            lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "✔ UNLOCKED!");
        } else {
            // Progress is treated as already being a percentage and shown to one decimal, so 37.54
            // prints as "37.5%".
            lore.add(ChatColor.YELLOW + "Progress: " + ChatColor.WHITE +
                    String.format("%.1f%%", progress));
            lore.add(getProgressBar(progress));
            lore.add("");
            lore.add(ChatColor.GRAY + "Requirement: " + ChatColor.WHITE +
                    getRequirementText(achievement, stats));
        }

        lore.add("");
        meta.setLore(lore);
        item.setItemMeta(meta);

        return item;
    }

    /**
     * Returns the lime-dye checkmark used for completed achievement slots.
     */
    private ItemStack getCompletedAchievementIcon() {
        // Using lime dye as the "completed" indicator
        return new ItemStack(getMaterial("LIME_DYE", "INK_SACK"), 1, (short) 10);
    }

    /**
     * Returns the enchanted book used as the "Achievement Progress" info icon.
     */
    private ItemStack getTrophyIcon() {
        return new ItemStack(getMaterial("ENCHANTED_BOOK", "ENCHANTED_BOOK"));
    }

    /**
     * Builds a custom-textured skull from a base64 texture string by injecting
     * a GameProfile into the skull meta via reflection.
     *
     * @param texture Base64-encoded Minecraft texture value
     * @return Player-head ItemStack carrying the supplied texture
     */
    private ItemStack createCustomHead(String texture) {
        ItemStack head;
        
        // Get a player head from whichever material name this server knows
        try {
            // Tries the PLAYER_HEAD material first, then SKULL_ITEM with data value 3 on
            // IllegalArgumentException. If neither name exists, plain stone is returned with no
            // texture.
            head = new ItemStack(Material.valueOf("PLAYER_HEAD"));
        } catch (IllegalArgumentException e) {
            try {
                head = new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3);
            } catch (IllegalArgumentException e2) {
                return new ItemStack(Material.STONE); // Ultimate fallback
            }
        }
        
        // A texture is attempted only when the meta is a SkullMeta; otherwise the plain head is
        // returned.
        if (head.getItemMeta() instanceof SkullMeta) {
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            
            try {
                Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
                // Builds an authlib GameProfile by reflection with a random UUID, then attaches a
                // "textures" property carrying the supplied value.
                Object profile = gameProfileClass.getConstructor(UUID.class, String.class)
                    .newInstance(UUID.randomUUID(), "");
                
                // Create a Property with textures
                Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
                Object property = propertyClass.getConstructor(String.class, String.class)
                    .newInstance("textures", texture);
                
                // Add to profile's properties
                Object properties = gameProfileClass.getMethod("getProperties").invoke(profile);
                
                // Try the generic put(Object, Object)
                try {
                    // Either put signature is accepted: put(Object, Object) is tried first, and
                    // put(String, Property) is used on NoSuchMethodException.
                    Method putMethod = properties.getClass().getMethod("put", Object.class, Object.class);
                    putMethod.invoke(properties, "textures", property);
                } catch (NoSuchMethodException e) {
                    // Fallback to put(String, Property)
                    Method putMethod = properties.getClass().getMethod("put", String.class, propertyClass);
                    putMethod.invoke(properties, "textures", property);
                }
                
                // Try to set the profile field
                try {
                    // The declared field named profile is opened by reflection. If its type name
                    // contains ResolvableProfile, the GameProfile is wrapped first; otherwise it
                    // is stored directly.
                    Field profileField = meta.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);
                    
                    // Check if it's ResolvableProfile
                    Class<?> fieldType = profileField.getType();
                    if (fieldType.getName().contains("ResolvableProfile")) {
                        // Create ResolvableProfile wrapper
                        try {
                            // Wrapping tries a one-argument constructor, then the static of
                            // method. If both fail, only a debug line is logged and the head gets
                            // no texture.
                            Class<?> resolvableProfileClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile");
                            Object resolvableProfile = resolvableProfileClass.getConstructor(gameProfileClass)
                                .newInstance(profile);
                            profileField.set(meta, resolvableProfile);
                        } catch (Exception e) {
                            // Try using the static of() method as fallback
                            try {
                                Class<?> resolvableProfileClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile");
                                Method ofMethod = resolvableProfileClass.getMethod("of", gameProfileClass);
                                Object resolvableProfile = ofMethod.invoke(null, profile);
                                profileField.set(meta, resolvableProfile);
                            } catch (Exception e2) {
                                plugin.debug("Failed to create ResolvableProfile: " + e2.getMessage());
                            }
                        }
                    } else {
                        // Direct GameProfile assignment
                        profileField.set(meta, profile);
                    }
                } catch (NoSuchFieldException e) {
                    // Field doesn't exist, try alternate approach
                    try {
                        // When the meta class has no profile field, the profile is written to a
                        // field named serializedProfile instead.
                        Field profileField = meta.getClass().getDeclaredField("serializedProfile");
                        profileField.setAccessible(true);
                        profileField.set(meta, profile);
                    } catch (Exception e2) {
                        plugin.debug("Failed to set skull profile: " + e2.getMessage());
                    }
                }
                
                // The inner catches log and carry on, so the meta is written back even when the
                // profile could not be set. Only an exception caught by the outer handler skips
                // this line.
                head.setItemMeta(meta);
            } catch (Exception e) {
                // A failure anywhere in the outer reflection block leaves the head untextured and
                // is reported only through the plugin's debug output.
                plugin.debug("Failed to create custom head: " + e.getMessage());
            }
        }
        
        return head;
    }

    private String getProgressBar(double progress) {
        int bars = 20;
        // Converts the percentage to a count of 20 cells, truncating. For 37.5%, 0.375 × 20 = 7.5,
        // giving 7 green and 13 gray; 100 or more fills all 20, and 0 or below fills none.
        int filled = (int) ((progress / 100.0) * bars);

        StringBuilder bar = new StringBuilder();
        bar.append(ChatColor.DARK_GRAY).append("[");

        for (int i = 0; i < bars; i++) {
            if (i < filled) {
                bar.append(ChatColor.GREEN).append("■");
            } else {
                bar.append(ChatColor.GRAY).append("■");
            }
        }

        bar.append(ChatColor.DARK_GRAY).append("]");
        return bar.toString();
    }

    /**
     * Each type pairs the matching stat with the requirement, so 3 wins against a requirement of
     * 10 gives "3/10 games won". Types not listed show "Unknown".
     */
    private String getRequirementText(Achievement achievement, StatsManager.PlayerStats stats) {
        switch (achievement.getType()) {
            case GAMES_PLAYED:
                return stats.getGamesPlayed() + "/" + achievement.getRequirement() + " games played";
            case GAMES_WON:
                return stats.getGamesWon() + "/" + achievement.getRequirement() + " games won";
            case POINTS:
                return stats.getTotalPoints() + "/" + achievement.getRequirement() + " points";
            case MICROGAMES_WON:
                return stats.getMicrogamesWon() + "/" + achievement.getRequirement() + " microgames won";
            case WIN_RATE:
                // The win rate is formatted to one decimal with its own percent sign, so 42.5
                // becomes "42.5%/" followed by the requirement and "% win rate".
                return String.format("%.1f%%", stats.getWinRate()) + "/" + achievement.getRequirement() + "% win rate";
            default:
                return "Unknown";
        }
    }

    private void addBorders() {
        // One pane instance is reused for every border slot, and its single-space name shows no
        // visible title.
        ItemStack border = new ItemStack(getMaterial("CYAN_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"), 1, (short) 9);
        ItemMeta meta = border.getItemMeta();
        meta.setDisplayName(" ");
        border.setItemMeta(meta);

        // The top row is slots 0-8 and the bottom row is 45-53.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, border);
            inventory.setItem(i + 45, border);
        }

        // Rows 1 to 4 get their first and last cells: 9 and 17, 18 and 26, 27 and 35, 36 and 44.
        for (int i = 1; i < 5; i++) {
            inventory.setItem(i * 9, border);
            inventory.setItem(i * 9 + 8, border);
        }
    }

    private void addBackButton() {
        ItemStack back = new ItemStack(getMaterial("ARROW", "ARROW"));
        ItemMeta meta = back.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "← Back to Stats");
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "Click to return to your profile");
        lore.add("");
        meta.setLore(lore);
        back.setItemMeta(meta);
        // Slot 49 is the center of the bottom row, and the button replaces the border pane there.
        inventory.setItem(49, back);
    }

    private void addProgressInfo(int unlocked, int total) {
        ItemStack info = getTrophyIcon();
        ItemMeta meta = info.getItemMeta();
        meta.setDisplayName(ACCENT + "" + ChatColor.BOLD + "🏆 Achievement Progress");

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Total Unlocked:");
        lore.add(ACCENT + "" + ChatColor.BOLD + "  " + unlocked + ChatColor.GRAY + "/"
                + ChatColor.WHITE + total);
        lore.add("");

        // The share of all achievements unlocked, so 3 of 12 gives 25.0.
        double percentage = (unlocked * 100.0) / total;
        lore.add(ChatColor.YELLOW + "Completion: " + ChatColor.WHITE +
                String.format("%.1f%%", percentage));
        lore.add("");

        meta.setLore(lore);
        info.setItemMeta(meta);
        // Slot 4 is the center of the top row, and the summary replaces the border pane there.
        inventory.setItem(4, info);
    }

    /**
     * Items show the data read at construction, since nothing in this class rebuilds them.
     */
    public void open(Player player) {
        player.openInventory(inventory);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Resolves a {@link Material} from the given candidate names via {@link Compat}.
     */
    private Material getMaterial(String... names) {
        return Compat.material(names);
    }
}
