/*
 * Builds a 54-slot chest view of one player's game statistics. The constructor creates the
 * inventory with the target's name in its title and fills it at once through loadStats. loadStats
 * reads one stats snapshot from the plugin's StatsManager and hands it to one builder method per
 * slot. Each builder returns an ItemStack whose display name and lore show one figure, while the
 * achievements slot asks the plugin's achievement manager for its counts. Borders go down after
 * the stat items and the info book goes last, so later writes win on shared slots. Callers then
 * show the result with open or take it with getInventory, and nothing here refreshes it after
 * construction.
 */
package com.selvodor.plugin.gui;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.managers.StatsManager;
import com.selvodor.plugin.utils.Compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatsGUI {
    
    private final SelvodorPlugin plugin;
    /**
     * The player whose statistics are shown, which need not be the player who later views the
     * inventory through open.
     */
    private final Player target;
    /**
     * Built once in the constructor and then only read, so every viewer of this object sees the
     * same snapshot taken at construction time.
     */
    private final Inventory inventory;
    
    /**
     * Shared colour scheme used across titles and lore, so restyling the view means editing these
     * three constants rather than each builder.
     */
    private static final ChatColor PRIMARY = ChatColor.AQUA;
    private static final ChatColor SECONDARY = ChatColor.YELLOW;
    private static final ChatColor ACCENT = ChatColor.GOLD;
    
    public StatsGUI(SelvodorPlugin plugin, Player target) {
        this.plugin = plugin;
        this.target = target;
        // 54 slots make six rows of nine, numbered 0 to 53 row by row, and every slot index used
        // below assumes this size. The holder is null, so the inventory is not tied to any block
        // or entity.
        this.inventory = Bukkit.createInventory(null, 54, PRIMARY + "" + ChatColor.BOLD + "📊 " + target.getName() + "'s Profile");
        loadStats();
    }
    
    private void loadStats() {
        // Fetched once and passed to every builder, so all slots reflect the same moment even if
        // stats change while the view is being built.
        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(target.getUniqueId());
        
        // Player Head
        inventory.setItem(4, createPlayerHead(stats));
        
        // Games Played
        inventory.setItem(20, createGamesPlayedItem(stats));
        
        // Games Won
        inventory.setItem(21, createGamesWonItem(stats));
        
        // Win Rate
        inventory.setItem(22, createWinRateItem(stats));
        
        // Total Points
        inventory.setItem(23, createTotalPointsItem(stats));
        
        // Microgames Won
        inventory.setItem(24, createMicrogamesWonItem(stats));

        // Current Streak (future feature)
        inventory.setItem(30, createCurrentStreakItem(stats));

        // Best Game (placeholder)
        inventory.setItem(31, createBestGameItem(stats));

        // Rank
        inventory.setItem(32, createRankItem(stats));

        // Achievements (center bottom)
        inventory.setItem(40, createAchievementsItem());

        // Border
        addBorders();

        // Info
        addInfoItems();
    }
    
    /**
     * Head material lookup goes from the newer name to the older one with data value 3. If neither
     * name exists, a plain stone item is returned without any display name or lore.
     */
    private ItemStack createPlayerHead(StatsManager.PlayerStats stats) {
        ItemStack head;
        try {
            head = new ItemStack(Material.valueOf("PLAYER_HEAD"), 1);
        } catch (IllegalArgumentException e) {
            try {
                head = new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3);
            } catch (IllegalArgumentException e2) {
                return new ItemStack(Material.STONE);
            }
        }

        // The name and lore below are applied even when the meta is not a SkullMeta, so the slot
        // still shows the stats with a generic look.
        ItemMeta meta = head.getItemMeta();
        if (meta instanceof SkullMeta) {
            SkullMeta skullMeta = (SkullMeta) meta;
            
            try {
                // setOwningPlayer is tried first. If it throws or is missing on an older server, the
                // name-based setOwner is used instead. If that also fails, the head keeps its
                // default skin and the lore is still shown.
                skullMeta.setOwningPlayer(target);
            } catch (Exception | NoSuchMethodError e) {
                try {
                    skullMeta.setOwner(target.getName());
                } catch (Exception e2) {
                    // Ignore
                }
            }
        }

        meta.setDisplayName(ACCENT + "" + ChatColor.BOLD + "▶ " + target.getName());
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(PRIMARY + "✨ " + ChatColor.WHITE + "Selvodor Profile");
        lore.add("");
        lore.add(SECONDARY + "» " + ChatColor.GRAY + "Games Played: " + ChatColor.WHITE + stats.getGamesPlayed());
        lore.add(SECONDARY + "» " + ChatColor.GRAY + "Games Won: " + ChatColor.WHITE + stats.getGamesWon());
        // One decimal place here, while the win-rate item uses two. For example, a rate of 33.333
        // shows as 33.3% on the head and 33.33% in slot 22.
        lore.add(SECONDARY + "» " + ChatColor.GRAY + "Win Rate: " + ChatColor.WHITE + String.format("%.1f%%", stats.getWinRate()));
        lore.add("");
        lore.add(ACCENT + "⚡ " + ChatColor.WHITE + "Total Points: " + SECONDARY + stats.getTotalPoints());
        lore.add("");

        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }
    
    private ItemStack createGamesPlayedItem(StatsManager.PlayerStats stats) {
        // Both names are the same for most items. The pair form only matters where a material was
        // renamed between server versions, as with the rank bottle below.
        ItemStack item = new ItemStack(getMaterial("COMPASS", "COMPASS"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "🎮 Games Played");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Total Games:");
        lore.add(SECONDARY + "" + ChatColor.BOLD + "  " + stats.getGamesPlayed());
        lore.add("");
        lore.add(ChatColor.GRAY + "All Selvodor games you've");
        lore.add(ChatColor.GRAY + "participated in!");
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createGamesWonItem(StatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(getMaterial("DIAMOND", "DIAMOND"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "🏆 Games Won");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Total Wins:");
        lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "  " + stats.getGamesWon());
        lore.add("");
        lore.add(ChatColor.GRAY + "Full game victories where");
        lore.add(ChatColor.GRAY + "you came in 1st place!");
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createWinRateItem(StatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(getMaterial("PAPER", "PAPER"), 1);
        ItemMeta meta = item.getItemMeta();
        double winRate = stats.getWinRate();
        // Colour thresholds are checked from the top, so 50 or more is green, 25 to under 50 is
        // yellow and anything lower is red. For example, 30.0 gives yellow and 49.99 also gives
        // yellow.
        ChatColor color = winRate >= 50 ? ChatColor.GREEN : winRate >= 25 ? ChatColor.YELLOW : ChatColor.RED;
        meta.setDisplayName(color + "" + ChatColor.BOLD + "📈 Win Rate");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Win Percentage:");
        // The same colour chosen above tints the percentage, so the title and the value always
        // match.
        lore.add(color + "" + ChatColor.BOLD + "  " + String.format("%.2f%%", winRate));
        lore.add("");
        lore.add(ChatColor.GRAY + "Your success rate in");
        lore.add(ChatColor.GRAY + "Selvodor games!");
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createTotalPointsItem(StatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(getMaterial("GOLD_INGOT", "GOLD_INGOT"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ACCENT + "" + ChatColor.BOLD + "⭐ Total Points");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Lifetime Points:");
        lore.add(ACCENT + "" + ChatColor.BOLD + "  " + stats.getTotalPoints());
        lore.add("");
        lore.add(ChatColor.GRAY + "All points earned across");
        lore.add(ChatColor.GRAY + "all Selvodor games!");
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createMicrogamesWonItem(StatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(getMaterial("EMERALD", "EMERALD"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "✓ Minigames Won");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Rounds Won:");
        lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "  " + stats.getMicrogamesWon());
        lore.add("");
        lore.add(ChatColor.GRAY + "Individual mini-game rounds");
        lore.add(ChatColor.GRAY + "you've completed first!");
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createCurrentStreakItem(StatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(getMaterial("BLAZE_ROD", "BLAZE_ROD"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "🔥 Current Streak");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        // No figure is read from stats here. The item only shows a fixed notice, even though the
        // stats object is passed in like the other builders.
        lore.add(ChatColor.GRAY + "Coming Soon!");
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createBestGameItem(StatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(getMaterial("NETHER_STAR", "NETHER_STAR"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "⚡ Best Game");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        // The value shown comes from getTotalPoints, the same figure as in the Total Points slot.
        lore.add(ChatColor.WHITE + "Highest Score: " + SECONDARY + stats.getTotalPoints());
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private ItemStack createRankItem(StatsManager.PlayerStats stats) {
        // The pair covers the bottle's newer and older material names, letting one build work on
        // servers that know only one of them.
        ItemStack item = new ItemStack(getMaterial("EXPERIENCE_BOTTLE", "EXP_BOTTLE"), 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "🎖️ Rank");
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        int totalGames = stats.getGamesPlayed();
        // The tiers are checked from the highest down, so the first threshold met wins. For
        // example, 37 games fails 100 and 50 but passes 25, giving Advanced, and 9 games falls
        // through to Beginner.
        String rank = totalGames >= 100 ? "Master" :
                     totalGames >= 50 ? "Expert" :
                     totalGames >= 25 ? "Advanced" :
                     totalGames >= 10 ? "Intermediate" : "Beginner";
        lore.add(ACCENT + "» " + ChatColor.WHITE + rank);
        lore.add("");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private void addBorders() {
        // The data value 9 is passed along with whichever material name resolves. The display name
        // is a single space so that hovering the pane shows no visible label.
        ItemStack border = new ItemStack(getMaterial("CYAN_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"), 1, (short) 9);
        ItemMeta meta = border.getItemMeta();
        meta.setDisplayName(" ");
        border.setItemMeta(meta);
        
        // Fills the top row except slot 4, where the player head already sits, and the whole
        // bottom row, slots 45 to 53.
        for (int i = 0; i < 9; i++) {
            if (i != 4) inventory.setItem(i, border);
            inventory.setItem(i + 45, border);
        }
        // For rows 1 to 4 this fills the left column, slots 9, 18, 27 and 36, and the right
        // column, slots 17, 26, 35 and 44. The inner slots 10 to 16, 19 to 25, 28 to 34 and 37 to
        // 43 are left for content.
        for (int i = 1; i < 5; i++) {
            inventory.setItem(i * 9, border);
            inventory.setItem(i * 9 + 8, border);
        }
    }

    private ItemStack createAchievementsItem() {
        // Uses the same nether star material as the Best Game slot, so the two are told apart only
        // by their names and lore.
        ItemStack item = getTrophyIcon();
        ItemMeta meta = item.getItemMeta();

        // Both counts come straight from the achievement manager on each build, not from the stats
        // snapshot used for the other slots.
        int unlocked = plugin.getAchievementManager().getAchievementCount(target.getUniqueId());
        int total = plugin.getAchievementManager().getTotalAchievements();

        meta.setDisplayName(ACCENT + "" + ChatColor.BOLD + "🏆 Achievements");

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.WHITE + "Unlocked:");
        lore.add(ChatColor.GOLD + "" + ChatColor.BOLD + "  " + unlocked + ChatColor.GRAY + "/" + ChatColor.WHITE + total);
        lore.add("");

        // Multiplying by 100.0 first forces floating-point division. For example, 3 unlocked of 12
        // gives 300.0 / 12 = 25.0, printed as 25.0%.
        double percentage = (unlocked * 100.0) / total;
        lore.add(ChatColor.YELLOW + "Progress: " + ChatColor.WHITE + String.format("%.1f%%", percentage));
        lore.add("");
        // This item only carries the click hint. Handling the click is up to whatever listens for
        // inventory clicks on this view.
        lore.add(ChatColor.GREEN + "» Click to view achievements!");
        lore.add("");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack getTrophyIcon() {
        return new ItemStack(getMaterial("NETHER_STAR", "NETHER_STAR"));
    }

    /**
     * Builds a head carrying a texture value through reflection on the authlib GameProfile classes
     * and the meta's private fields. Every failure step logs through plugin.debug and still
     * returns a usable head, falling back to stone only when no head material exists.
     */
    private ItemStack createCustomHead(String texture) {
        // The head will be created normally and texture will be applied if possible
        ItemStack head;
        try {
            head = new ItemStack(Material.valueOf("PLAYER_HEAD"));
        } catch (IllegalArgumentException e) {
            try {
                head = new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3);
            } catch (IllegalArgumentException e2) {
                return new ItemStack(Material.STONE);
            }
        }

        if (head.getItemMeta() instanceof SkullMeta) {
            SkullMeta meta = (SkullMeta) head.getItemMeta();

            // Try to create a custom profile with the texture
            try {
                Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
                // A fresh random UUID is used for each call, so two heads built from the same
                // texture do not share a profile id.
                Object profile = gameProfileClass.getConstructor(UUID.class, String.class)
                                                 .newInstance(UUID.randomUUID(), "");

                Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
                Object property = propertyClass.getConstructor(String.class, String.class)
                                               .newInstance("textures", texture);

                // The properties container is reached reflectively because its concrete class
                // differs between authlib versions.
                Object properties = gameProfileClass.getMethod("getProperties").invoke(profile);

                // Try different ways to put the property
                try {
                    // Try the generic put signature
                    Method putMethod = properties.getClass().getMethod("put", Object.class, Object.class);
                    putMethod.invoke(properties, "textures", property);
                } catch (NoSuchMethodException e) {
                    // Try the typed put signature
                    Method putMethod = properties.getClass().getMethod("put", String.class, propertyClass);
                    putMethod.invoke(properties, "textures", property);
                }

                // Try to set profile using ResolvableProfile or fallback methods
                try {
                    // Try to set the profile field directly
                    Field profileField = meta.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);

                    Class<?> fieldType = profileField.getType();
                    // The field's declared type is matched by name, which decides whether the
                    // GameProfile must be wrapped before assignment or can be stored as it is.
                    if (fieldType.getName().contains("ResolvableProfile")) {
                        // The field expects a ResolvableProfile, create one
                        try {
                            Class<?> resolvableProfileClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile");
                            Object resolvableProfile = resolvableProfileClass.getConstructor(gameProfileClass).newInstance(profile);
                            profileField.set(meta, resolvableProfile);
                        } catch (Exception e) {
                            // Fallback: try the static factory method
                            try {
                                Class<?> resolvableProfileClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile");
                                // The static of factory is tried only after the constructor taking
                                // a GameProfile has failed. If both fail, the meta keeps no custom
                                // profile.
                                Method ofMethod = resolvableProfileClass.getMethod("of", gameProfileClass);
                                Object resolvableProfile = ofMethod.invoke(null, profile);
                                profileField.set(meta, resolvableProfile);
                            } catch (Exception e2) {
                                // Final fallback failed - this is ok, we'll just use the default head
                                plugin.debug("Failed to create ResolvableProfile: " + e2.getMessage());
                            }
                        }
                    } else {
                        // Otherwise set the GameProfile directly
                        profileField.set(meta, profile);
                    }
                } catch (NoSuchFieldException e) {
                    // Try alternative field names
                    try {
                        // This is reached only when no field named profile exists, and here the
                        // raw GameProfile is stored without any wrapping.
                        Field profileField = meta.getClass().getDeclaredField("serializedProfile");
                        profileField.setAccessible(true);
                        profileField.set(meta, profile);
                    } catch (Exception e2) {
                        // Failed to set profile - custom texture won't work, but that's ok
                        plugin.debug("Failed to set skull profile: " + e2.getMessage());
                    }
                }

                // Writing the meta back is what makes the reflected profile take effect on the
                // item. It is skipped when an earlier step throws into the outer catch, so the
                // plain head is returned then.
                head.setItemMeta(meta);
            } catch (Exception e) {
                // If anything fails, just return the default head
                plugin.debug("Failed to create custom head: " + e.getMessage());
            }
        }
        return head;
    }

    private void addInfoItems() {
        ItemStack info = new ItemStack(getMaterial("BOOK", "BOOK"));
        ItemMeta meta = info.getItemMeta();
        meta.setDisplayName(PRIMARY + "" + ChatColor.BOLD + "ℹ Information");
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GRAY + "Your Selvodor statistics");
        lore.add(ChatColor.GRAY + "and achievements!");
        lore.add("");
        meta.setLore(lore);
        info.setItemMeta(meta);
        // Slot 49 sits in the bottom border row, so this must run after addBorders to replace the
        // pane there instead of being covered by it.
        inventory.setItem(49, info);
    }
    
    /**
     * Any player can be passed, so one built view of the target can be shown to someone else.
     */
    public void open(Player player) {
        player.openInventory(inventory);
    }
    
    public Inventory getInventory() {
        return inventory;
    }
    
    /**
     * Passes every given name on to Compat.material, which chooses the Material that the ItemStack
     * constructors above receive.
     */
    private Material getMaterial(String... names) {
        return Compat.material(names);
    }
}
