/*
 * Starves each alive player, fills their inventory with eight foods picked at random from FOODS,
 * and counts every consumption of a listed food per player; reaching eight makes that player a
 * winner. tick shows each unfinished player's progress on the action bar, and onFoodEat keeps food
 * level capped so players can keep eating. end marks everyone who did not win as a loser, clears
 * inventories and restores full food and saturation before unregistering the listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

public class EatFoodGame extends Microgame implements Listener {
    
    private final Map<UUID, Integer> foodEaten;
    /**
     * Used both as the number of items handed out and as the win count, so a player has to eat
     * every item they were given.
     */
    private final int requiredFood = 8;
    
    /**
     * Resolved once at class load; an entry is null when neither name exists on the server, and
     * COOKED_BEEF shares its fallback with COOKED_PORKCHOP, so with only legacy names two entries
     * match the same material.
     */
    private static final Material[] FOODS = new Material[]{
        Material.BREAD,
        Material.APPLE,
        getMaterial("COOKED_BEEF", "GRILLED_PORK"),
        getMaterial("COOKED_PORKCHOP", "GRILLED_PORK"),
        Material.COOKIE,
        getMaterial("BAKED_POTATO", "POTATO")
    };
    
    public EatFoodGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.foodEaten = new HashMap<>();
    }
    
    @Override
    public String getName() {
        return "eat_food";
    }
    
    @Override
    public Material getSurfaceMaterial() {
        return null;
    }
    
    @Override
    public void start() {
        teleportPlayers();
        giveFoodToPlayers();
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        broadcast("§6§lEAT FOOD FAST!");
        broadcast("§7Eat all §e" + requiredFood + " §7food items first!");
        
        // Counts start at zero for every alive player; onFoodEat also defaults a missing entry to
        // zero.
        for (UUID uuid : game.getAlivePlayers()) {
            foodEaten.put(uuid, 0);
        }
        
        int duration = plugin.getConfigManager().getMicrogameDuration();
        // The round runs four longer than the configured microgame duration.
        startTimer(duration + 4);
    }
    
    @Override
    public void tick() {
        checkVoidFalls();
        
        for (UUID uuid : game.getAlivePlayers()) {
            // Players who already finished stop getting the progress bar.
            if (winners.contains(uuid) || losers.contains(uuid)) continue;
            
            int eaten = foodEaten.getOrDefault(uuid, 0);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                String progress = "§e" + eaten + "§7/§6" + requiredFood + " §7food eaten";
                // The exception is swallowed so one failing send does not stop the bar for the
                // remaining players.
                try {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(progress));
                } catch (Exception ignored) {}
            }
        }
    }
    
    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }
        
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) {
                addLoser(uuid);
            }
        }
        
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
                // Restores full food and saturation after the round's starvation.
                player.setFoodLevel(20);
                player.setSaturation(20f);
            }
        }
        
        foodEaten.clear();
        
        PlayerItemConsumeEvent.getHandlerList().unregister(this);
    }
    
    private void giveFoodToPlayers() {
        Random random = new Random();
        
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
                // Food and saturation at zero leave players hungry, since a full player cannot
                // eat.
                player.setFoodLevel(0);
                player.setSaturation(0f);
                
                for (int i = 0; i < requiredFood; i++) {
                    Material food = FOODS[random.nextInt(FOODS.length)];
                    // Redraws until it hits a non-null entry, skipping materials the server lacks.
                    while (food == null) {
                        food = FOODS[random.nextInt(FOODS.length)];
                    }
                    player.getInventory().addItem(new ItemStack(food, 1));
                }
            }
        }
    }
    
    @EventHandler
    public void onFoodEat(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        if (!game.getAlivePlayers().contains(uuid)) return;
        if (winners.contains(uuid) || losers.contains(uuid)) return;
        
        // Only items whose type appears in FOODS count; anything else eaten is ignored.
        Material eaten = event.getItem().getType();
        boolean isGameFood = false;
        for (Material f : FOODS) {
            if (eaten == f) {
                isGameFood = true;
                break;
            }
        }
        
        if (!isGameFood) return;
        
        int count = foodEaten.getOrDefault(uuid, 0) + 1;
        foodEaten.put(uuid, count);
        
        player.sendMessage("§a+ Food eaten! §7[" + count + "/" + requiredFood + "]");
        
        if (count >= requiredFood && !winners.contains(uuid)) {
            addWinner(uuid);
            player.sendMessage("§a§l✔ You ate all the food first!");
            // The broadcast tells every player who finished.
            broadcast("§e" + player.getName() + " §7finished eating!");
        }
        
        // Two ticks later, after the eaten food has raised the level, it is capped at 10 so the
        // player stays hungry enough to keep eating; a level of 16 becomes 10, one of 6 stays 6.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && game.getAlivePlayers().contains(uuid)) {
                player.setFoodLevel(Math.min(player.getFoodLevel(), 10));
            }
        }, 2L);
    }
    
    @SuppressWarnings("deprecation")
    private static Material getMaterial(String modern, String legacy) {
        try {
            return Material.valueOf(modern);
        } catch (IllegalArgumentException e) {
            try {
                return Material.valueOf(legacy);
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }
}
