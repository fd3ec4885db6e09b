package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * TNT Bow - every arrow explodes where it lands, blowing holes in the floor and hurting players
 * close by. A blow that would kill a player, or a fall into the void, makes them a loser.
 *
 * Last player standing wins; at time-out everyone still standing wins.
 */
public class TntBowGame extends Microgame implements Listener {
    /**
     * Strength passed to createExplosion for every arrow. Larger values blow bigger holes in the
     * floor and reach players further away.
     */
    private static final float EXPLOSION_POWER = 2.0F;

    public TntBowGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
    }

    @Override
    public void start() {
        teleportPlayers();

        Material bow = getMaterial("BOW", "BOW");
        Material arrow = getMaterial("ARROW", "ARROW");

        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // The inventory is cleared first so players hold only the bow and arrows. Players
                // who are not online are skipped.
                player.getInventory().clear();
                player.getInventory().addItem(new ItemStack(bow));
                player.getInventory().addItem(new ItemStack(arrow, 64));
                player.setHealth(player.getMaxHealth());
            }
        }

        // The handlers are active only from here until end, which unregisters them.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        broadcast("§c§lTNT BOW!");
        broadcast("§7Your arrows explode! Last one standing wins!");

        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        // Void falls are checked first, so a player who fell this tick is already out when the
        // rest are counted.
        checkVoidFalls();

        int aliveCount = 0;
        UUID lastAlive = null;
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid) && !losers.contains(uuid)) {
                aliveCount++;
                lastAlive = uuid;
            }
        }

        // As in PvP Madness: once at most one player is left standing, that player wins and the
        // round ends early.
        if (aliveCount <= 1 && !hasEnded && gameTask != null) {
            // hasEnded and the nulled gameTask keep this from running twice. lastAlive is null
            // when the last players went out in the same tick, and then nobody wins. endRound
            // waits 20 ticks, one second.
            hasEnded = true;
            gameTask.cancel();
            gameTask = null;
            if (lastAlive != null) {
                addWinner(lastAlive);
            }
            Bukkit.getScheduler().runTaskLater(plugin, () -> game.endRound(), 20L);
        }
    }

    @Override
    public void end() {
        // gameTask is null here when tick has already ended the round.
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Everyone still standing at time-out wins
        for (UUID uuid : game.getAlivePlayers()) {
            // A loser stays a loser, and a player who has already won is not added twice.
            if (!losers.contains(uuid) && !winners.contains(uuid)) {
                addWinner(uuid);
            }
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
                player.setHealth(player.getMaxHealth());
            }
        }

        // Only these two event types are unregistered, the ones this class handles. A new handler
        // needs its event added here.
        ProjectileHitEvent.getHandlerList().unregister(this);
        EntityDamageEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "tnt_bow";
    }

    @Override
    public Material getSurfaceMaterial() {
        return getMaterial("SANDSTONE", "SANDSTONE");
    }

    @EventHandler
    public void onArrowHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow)) return;

        Arrow arrow = (Arrow) event.getEntity();
        // Only arrows shot by a player of this game explode
        if (!(arrow.getShooter() instanceof Player)) return;
        if (!game.getAlivePlayers().contains(((Player) arrow.getShooter()).getUniqueId())) return;

        // The explosion is centred on the block or player that was hit, else where the arrow is
        Location hit;
        if (event.getHitBlock() != null) {
            // Adding 0.5 moves the block's corner location to its centre.
            hit = event.getHitBlock().getLocation().add(0.5, 0.5, 0.5);
        } else if (event.getHitEntity() != null) {
            hit = event.getHitEntity().getLocation();
        } else {
            hit = arrow.getLocation();
        }
        arrow.remove();
        // The blast also hurts the shooter. That damage comes through onEntityDamage like any
        // other.
        hit.getWorld().createExplosion(hit, EXPLOSION_POWER);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        // Damage to anyone outside this game is left untouched.
        if (!game.getAlivePlayers().contains(player.getUniqueId())) return;

        // Players who already finished take no more damage
        if (winners.contains(player.getUniqueId()) || losers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // A lethal blow is stopped: the player is healed and loses instead of dying
        if (player.getHealth() - event.getFinalDamage() <= 0) {
            // getFinalDamage is the damage after armour and effects: at 6 health, a blow of 7
            // counts as lethal. Cancelling and healing keeps the player from dying and respawning.
            // Lethal void damage takes this path too.
            event.setCancelled(true);
            player.setHealth(player.getMaxHealth());
            addLoser(player.getUniqueId());
            player.sendMessage("§c§l✖ You died!");
        }
    }
}
