/*
 * Runs a boss round in which players fight on a circular platform built at the centre of the arena
 * floor. After a short grace period, anyone who drops below the platform is out, and the platform
 * loses its outer ring every five seconds until it reaches a minimum radius. start saves and
 * clears nearby barrier blocks, builds the platform, teleports players onto it, hands out a
 * knockback stick and speed, and starts the base timer that calls tick once per second. tick keeps
 * its own roster next to the base class's winner and loser sets, and either ends the round when
 * the roster empties or makes the last remaining player a winner. end rewards undecided survivors,
 * removes what is left of the platform, restores the barriers and strips items and speed.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class KingOfTheHillGame extends Microgame implements Listener {
    /**
     * The round's own roster, filled once in start. tick drops players who go offline, are already
     * losers or fall off, and nothing adds them back, whereas game.getAlivePlayers() still lists
     * players this round has decided.
     */
    private Set<UUID> alivePlayers;
    /**
     * Platform blocks still standing. They keep the fractional centre coordinates, so each one's
     * offset from centerLocation is exactly the integer x and z used to build it, which the
     * distance test in shrinkPlatform relies on.
     */
    private Set<Location> platformBlocks;
    /**
     * Original type of each barrier cleared by removeBarriers, keyed by block location, so
     * restoreBarriers can put them back.
     */
    private Map<Location, Material> savedBarriers;
    /**
     * Stays null when the arena region is missing or incomplete; then no platform is built, the
     * teleport is skipped and the fall-off check in tick never fires.
     */
    private Location centerLocation;
    /**
     * Counts tick calls since the last shrink, starting only after the grace period.
     */
    private int shrinkTimer;
    private int platformRadius;
    private int gracePeriod;
    
    private static final int INITIAL_RADIUS = 15;
    /**
     * At one shrink per five seconds, going from 15 down to 3 takes 12 shrinks, so shrinking stops
     * about 60 seconds after the grace period ends.
     */
    private static final int MIN_RADIUS = 3;
    /**
     * Counted in tick calls, which startTimer makes once per second, so three seconds pass before
     * anyone can be eliminated for leaving the platform; void falls still count during them.
     */
    private static final int GRACE_TICKS = 3;

    public KingOfTheHillGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        this.alivePlayers = new HashSet<>();
        this.platformBlocks = new HashSet<>();
        this.savedBarriers = new HashMap<>();
        this.shrinkTimer = 0;
        this.platformRadius = INITIAL_RADIUS;
        this.gracePeriod = GRACE_TICKS;
    }

    @Override
    public void start() {
        // Copies the game's roster so tick can shrink this set without touching the game's list.
        alivePlayers.addAll(game.getAlivePlayers());
        
        // Registering here and unregistering in end keeps the damage handler active only for this
        // round.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        // Usuń bariery i zapisz ich pozycje
        removeBarriers();
        
        // Stwórz platformę
        createPlatform();
        
        // Przenieś graczy na platformę
        teleportPlayersToPlatform();
        
        // Daj predkość i ten kij z mocnym knockbackiem
        giveKnockbackItems();
        
        // Komunikaty startowe
        broadcast("§4§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        broadcast("§c§l⚠ ⚠ ⚠ BOSS GAME ⚠ ⚠ ⚠");
        broadcast("§6§l  KING OF THE HILL");
        broadcast("§4§l━━━━━━━━━━━━━━━━━━━━━━━━━━");
        broadcast("§cStay on the shrinking platform!");
        
        // Tytuł i dźwięk dla każdego gracza
        for (UUID uuid : game.getAlivePlayers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.sendTitle("§4§l⚠ BOSS GAME ⚠", "§6§lKING OF THE HILL", 10, 60, 20);
                playSound(p, "WITHER_SPAWN", 1.0f, 0.8f);
            }
        }
        
        // The configured boss duration sets how many once-per-second tick calls happen before the
        // base timer ends the round on its own.
        startTimer(plugin.getConfigManager().getBossGameDuration());
    }

    @Override
    public void tick() {
        // Sprawdź czy ktoś upadł w void
        checkVoidFalls();
        
        // Przy starcie powinien być okres przygotowawczy
        if (gracePeriod > 0) {
            // While grace remains, tick only checks void falls and returns, so nobody is dropped,
            // the shrink counter does not move and the win checks do not run.
            gracePeriod--;
            return;
        }
        
        // Usuń graczy offline i przegranych, sprawdź upadki z platformy
        Iterator<UUID> iterator = alivePlayers.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Player player = Bukkit.getPlayer(uuid);
            
            // Players already made losers elsewhere, such as by checkVoidFalls, are only removed
            // here, without a second message.
            if (player == null || losers.contains(uuid)) {
                iterator.remove();
                continue;
            }
            
            Location playerLoc = player.getLocation();
            
            // Sprawdź czy gracz spadł z platformy
            if (centerLocation != null && playerLoc.getY() < centerLocation.getY() - 1) {
                iterator.remove();
                addLoser(uuid);
                player.sendMessage("§c§l✖ You fell off the platform!");
            }
        }
        
        // Zmniejszaj platformę co 5 wywołań tick (czyli co 5 sekund)
        shrinkTimer++;
        // Every fifth call after the grace period shrinks the platform. Once the radius reaches
        // MIN_RADIUS the counter keeps rising, but nothing more is removed.
        if (shrinkTimer >= 5 && platformRadius > MIN_RADIUS) {
            shrinkPlatform();
            shrinkTimer = 0;
        }
        
        // Nikt nie został - koniec rundy; został 1 gracz - wygrywa
        if (alivePlayers.isEmpty()) {
            // hasEnded and gameTask stop a second endRound from the base timer or
            // checkAllPlayersFinished, and nulling gameTask keeps this branch from running again.
            if (!hasEnded && gameTask != null) {
                hasEnded = true;
                gameTask.cancel();
                gameTask = null;
                // Daj czas na powiadomienie o zakończeniu
                Bukkit.getScheduler().runTaskLater(plugin, () -> game.endRound(), 20L);
            }
        } else if (alivePlayers.size() == 1) {
            UUID lastPlayer = alivePlayers.iterator().next();
            // The last player stays in alivePlayers, so the winners check stops the title and
            // message from repeating on later ticks.
            if (!winners.contains(lastPlayer) && !losers.contains(lastPlayer)) {
                Player p = Bukkit.getPlayer(lastPlayer);
                if (p != null) {
                    p.sendTitle("§6§l✔ BOSS WIN!", "§eYou're the last one standing!", 10, 60, 20);
                    p.sendMessage("§a§l✔ You won the BOSS GAME!");
                }
                addWinner(lastPlayer);
            }
        }
    }

    @Override
    public void end() {
        // Only stops further timer runs; it neither nulls gameTask nor sets hasEnded.
        if (gameTask != null) {
            gameTask.cancel();
        }
        
        for (UUID uuid : alivePlayers) {
            // Anyone still on the round's roster and undecided lasted until the end and counts as
            // a winner.
            if (!winners.contains(uuid) && !losers.contains(uuid)) {
                addWinner(uuid);
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.sendMessage("§a§l✔ You survived on the platform!");
                }
            }
        }
        
        // Wyczyść platformę
        for (Location loc : platformBlocks) {
            // Only blocks not already removed by shrinking are still in the set.
            loc.getBlock().setType(Material.AIR);
        }
        
        // Przywróć bariery
        restoreBarriers();
        
        // Wyczyść ekwipunek i efekty graczy
        for (UUID uuid : game.getAlivePlayers()) {
            // Goes over the game's roster rather than alivePlayers, so players already eliminated
            // also lose the stick and the speed effect.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
                player.removePotionEffect(PotionEffectType.SPEED);
            }
        }
        
        alivePlayers.clear();
        platformBlocks.clear();
        
        // Removes this listener from the damage handler list, so onEntityDamage stops firing once
        // the round is over.
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "king_of_the_hill";
    }
    
    // KOTH nie ma konkretnego materiału powierzchni
    @Override
    public Material getSurfaceMaterial() {
        return null;
    }

    private void createPlatform() {
        ArenaRegion region = arena.getGameRegion();
        // Without a complete region, centerLocation stays null and no platform exists.
        if (region == null || !region.isComplete()) {
            return;
        }
        
        // Znajdź środek areny
        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();
        
        // The centre is the midpoint of the region corners and can be fractional, e.g. corners at
        // X 0 and 31 give 15.5; the platform sits on the lower corner's Y, truncated to an int.
        double centerX = (pos1.getX() + pos2.getX()) / 2;
        double centerZ = (pos1.getZ() + pos2.getZ()) / 2;
        int y = (int) Math.min(pos1.getY(), pos2.getY());
        
        centerLocation = new Location(pos1.getWorld(), centerX, y, centerZ);
        
        // Stwórz okrągłą platformę
        for (int x = -INITIAL_RADIUS; x <= INITIAL_RADIUS; x++) {
            for (int z = -INITIAL_RADIUS; z <= INITIAL_RADIUS; z++) {
                // Keeps offsets inside a circle of radius 15: (9,12) gives 81+144=225 and is kept,
                // while (11,11) gives 242 and is skipped.
                if (x * x + z * z <= INITIAL_RADIUS * INITIAL_RADIUS) {
                    Location blockLoc = centerLocation.clone().add(x, 0, z);
                    Block block = blockLoc.getBlock();
                    
                    // Materiał zależny od odległości od środka
                    double distance = Math.sqrt(x * x + z * z);
                    Material platformMaterial;
                    // Rings by distance: gold up to 5, iron up to 10, coal beyond; (3,4) is gold
                    // at exactly 5, (6,8) is iron at exactly 10 and (9,12) is coal at 15.
                    if (distance <= 5) {
                        platformMaterial = getMaterial("GOLD_BLOCK", "GOLD_BLOCK");
                    } else if (distance <= 10) {
                        platformMaterial = getMaterial("IRON_BLOCK", "IRON_BLOCK");
                    } else {
                        platformMaterial = getMaterial("COAL_BLOCK", "COAL_BLOCK");
                    }
                    
                    block.setType(platformMaterial);
                    // Stores a clone of the fractional location rather than the block's own
                    // location, so later distance checks against centerLocation give the exact
                    // offset.
                    platformBlocks.add(blockLoc.clone());
                }
            }
        }
    }

    private void teleportPlayersToPlatform() {
        if (centerLocation == null) {
            return;
        }
        
        // One block above the platform, shifted half a block on X and Z from the centre point.
        Location teleportLoc = centerLocation.clone().add(0.5, 1, 0.5);
        
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.teleport(teleportLoc);
            }
        }
    }

    private void shrinkPlatform() {
        // The radius drops before the scan, so the scan removes the ring outside the new radius:
        // going from 15 to 14 removes (15,0) at distance 15 and (10,10) at about 14.14.
        platformRadius--;
        
        // Usuń zewnętrzny pierścień
        Iterator<Location> iterator = platformBlocks.iterator();
        while (iterator.hasNext()) {
            Location loc = iterator.next();
            double dx = loc.getX() - centerLocation.getX();
            double dz = loc.getZ() - centerLocation.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            
            if (distance > platformRadius) {
                Block block = loc.getBlock();
                block.setType(Material.AIR);
                // The step-sound effect with block data plays break particles and sound at each
                // removed block.
                block.getWorld().playEffect(loc, Effect.STEP_SOUND, Material.REDSTONE_BLOCK);
                iterator.remove();
            }
        }
        
        broadcast("§c⚠ Platform shrinking! §eRadius: " + platformRadius);
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Sounds go to everyone on the game's roster, including players already decided.
                playSound(player, "ANVIL_LAND");
            }
        }
    }

    private void giveKnockbackItems() {
        ItemStack stick = new ItemStack(getMaterial("STICK", "STICK"));
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lKnockback Stick");
            List<String> lore = new ArrayList<>();
            lore.add("§7Knock players off the platform!");
            meta.setLore(lore);
            
            // Bezpieczne uzyskanie dostępu do Enchantment.KNOCKBACK
            try {
                // Level 3 with the restriction flag set to true lets the meta hold a level above
                // the enchantment's normal maximum.
                meta.addEnchant(Enchantment.KNOCKBACK, 3, true);
            } catch (Exception e) {
                // Jeśli KNOCKBACK nie istnieje, spróbuj uzyskać po nazwie
                try {
                    Enchantment knockback = 
                        Enchantment.getByName("KNOCKBACK");
                    if (knockback != null) {
                        meta.addEnchant(knockback, 3, true);
                    }
                } catch (Exception e2) {
                    // Ignoruj jeśli nie można dodać enchantment
                }
            }
            stick.setItemMeta(meta);
        }
        
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // The inventory is emptied first, so the stick is the only item. The speed effect
                // that follows is amplifier 1 (Speed II) for 99999 server ticks, far longer than a
                // round, and end removes it.
                player.getInventory().clear();
                player.getInventory().addItem(stick);
                
                // Daj predkość
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 99999, 1));
            }
        }
    }

    /**
     * HIGHEST runs after lower-priority listeners, and with ignoreCancelled false it still
     * receives hits they cancelled, so it can re-enable hits between two players of this game.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        
        Player victim = (Player) event.getEntity();
        Player damager = (Player) event.getDamager();
        
        // Both checks use the game's roster rather than alivePlayers, so players this round has
        // already decided are still covered.
        if (!game.getAlivePlayers().contains(victim.getUniqueId())) {
            return;
        }
        
        if (!game.getAlivePlayers().contains(damager.getUniqueId())) {
            return;
        }
        
        event.setCancelled(false);
        // Damage is cut to 1 point whatever the weapon; with the heal below, a player at 20 health
        // drops to 19 and is back at 20 a tick later.
        event.setDamage(1.0);
        
        // Oddaj zadane obrażenia w następnym ticku, zostaje tylko knockback
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The check and Math.min keep health from going above the maximum, and a player who
            // went offline within that tick is skipped.
            if (victim.isOnline() && victim.getHealth() < victim.getMaxHealth()) {
                victim.setHealth(Math.min(victim.getMaxHealth(), victim.getHealth() + 1.0));
            }
        }, 1L);
    }

    private void playBossSound() {
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                playSound(player, "WITHER_SPAWN");
            }
        }
    }
    
    // util metody dla barier
    private void removeBarriers() {
        // Scans a box around the region widened by 5 blocks on X and Z and raised by 10 blocks;
        // corners at (0,64,0) and (30,73,30) give X and Z from -5 to 35 and Y from 64 to 83, or 41
        // x 20 x 41 blocks.
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) {
            return;
        }
        
        Location pos1 = region.getPos1();
        Location pos2 = region.getPos2();
        
        // Znajdź zakres areny
        int minX = (int) Math.min(pos1.getX(), pos2.getX()) - 5;
        int maxX = (int) Math.max(pos1.getX(), pos2.getX()) + 5;
        int minY = (int) Math.min(pos1.getY(), pos2.getY());
        int maxY = (int) Math.max(pos1.getY(), pos2.getY()) + 10;
        int minZ = (int) Math.min(pos1.getZ(), pos2.getZ()) - 5;
        int maxZ = (int) Math.max(pos1.getZ(), pos2.getZ()) + 5;
        
        // Zapisz i usuń bariery
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = pos1.getWorld().getBlockAt(x, y, z);
                    Material type = block.getType();
                    // Clears and saves any block whose material name contains BARRIER, as well as
                    // whatever getMaterial resolves for that name.
                    if (type.name().contains("BARRIER") || type == getMaterial("BARRIER", "BARRIER")) {
                        savedBarriers.put(block.getLocation().clone(), type);
                        block.setType(Material.AIR);
                    }
                }
            }
        }
    }
    
    private void restoreBarriers() {
        // Called from end after the platform blocks are cleared, so barrier positions inside the
        // old footprint become barriers again rather than staying air.
        for (Map.Entry<Location, Material> entry : savedBarriers.entrySet()) {
            Block block = entry.getKey().getBlock();
            if (block != null) {
                // Przywróć bariery dopiero przy końcu bossa
                block.setType(entry.getValue());
            }
        }
        // Emptying the map means a second call restores nothing.
        savedBarriers.clear();
    }
}
