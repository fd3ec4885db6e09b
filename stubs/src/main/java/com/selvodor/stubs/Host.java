// The stand-in server with its plug-ins loaded, driven by HOST.md's verbs; used by the console and by the plug-in's tests.
package com.selvodor.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public class Host {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        for (String u : new String[] {"join <player>", "quit <player>", "op <player>", "tick [n]", "setblock x y z MATERIAL",
                "fill x1 y1 z1 x2 y2 z2 MATERIAL", "tp <player> x y z", "move <player> x y z", "sneak <player> on|off",
                "interact <player> x y z [RIGHT_CLICK_BLOCK|LEFT_CLICK_BLOCK|PHYSICAL]", "break <player> x y z",
                "place <player> x y z MATERIAL", "click <player> <slot> [left|right]", "eat <player>",
                "attack <player> <target player or entity id> [damage]", "shoot <player> x y z | shoot <player> <target>",
                "hit <entity id> <player> [damage]", "damage <player> <CAUSE> <damage>", "spawn <TYPE> x y z",
                "tab <player> <command line>", "status <player>", "entities", "stop"}) {
            USAGE.put(u.substring(0, u.indexOf(' ') < 0 ? u.length() : u.indexOf(' ')), u);
        }
    }

    private final Server server;
    private final PluginManager pm;
    private final World world;

    /** A new server rooted at dir with the stand-in plug-ins (but those named in without) and the plug-in on loader, enabled. */
    public Host(File dir, ClassLoader loader, List<String> without) {
        HandlerList.unregisterAll();
        server = new Server(dir, System.out);
        Bukkit.setServer(server);
        pm = server.getPluginManager();
        world = server.getWorlds().get(0);
        for (String[] standIn : Console.STAND_INS) {
            if (without.contains(standIn[0])) continue;
            try {
                JavaPlugin plugin = (JavaPlugin) Class.forName(standIn[1]).getDeclaredConstructor().newInstance();
                pm.enablePlugin(pm.registerPlugin(plugin, standIn[0], "1.0"));
            } catch (ClassNotFoundException e) {
                // that stand-in is not built
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        pm.enablePlugin(pm.loadPlugin(loader));
    }

    /** For tests: the plug-in is read from plugin.yml on the thread's context class loader. */
    public static Host start(File dir, String... without) {
        return new Host(dir, Thread.currentThread().getContextClassLoader(), List.of(without));
    }

    public Server server() {
        return server;
    }

    public void stop() {
        pm.disablePlugins();
    }

    /** Runs one console line; returns the lines printed while it ran. */
    public List<String> run(String line) {
        List<String> printed = server.getPrinted();
        int from = printed.size();
        String verb = line.trim().split("\\s+")[0];
        try {
            exec(line.stripLeading());
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print(USAGE.containsKey(verb) ? "usage: " + USAGE.get(verb) : "Unknown verb; verbs: " + String.join(" ", USAGE.keySet()));
        } catch (IllegalStateException e) {
            server.print(e.getMessage());
        } catch (RuntimeException e) {
            pm.report(e);
        }
        synchronized (printed) {
            return new ArrayList<>(printed.subList(from, printed.size()));
        }
    }

    private void exec(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            Player p = player(line.substring(0, colon));
            String text = line.substring(colon + 2);
            if (text.startsWith("/")) {
                server.dispatchCommand(p, text.substring(1));
                return;
            }
            // The chat event is fired on the calling thread with async false, whereas a real
            // server fires player chat asynchronously.
            AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(false, p, text, new HashSet<>(server.getOnlinePlayers()));
            pm.callEvent(chat);
            if (!chat.isCancelled()) server.print("<" + p.getName() + "> " + chat.getMessage());
            return;
        }
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "join" -> {
                Player p = server.addPlayer(a[1]);
                PlayerJoinEvent join = new PlayerJoinEvent(p, p.getName() + " joined the game");
                pm.callEvent(join);
                server.print(join.getJoinMessage());
            }
            case "quit" -> {
                Player p = player(a[1]);
                PlayerQuitEvent quit = new PlayerQuitEvent(p, p.getName() + " left the game");
                pm.callEvent(quit);
                server.removePlayer(p);
                server.print(quit.getQuitMessage());
            }
            case "op" -> {
                player(a[1]).setOp(true);
                server.print("Made " + a[1] + " a server operator");
            }
            case "tick" -> server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "setblock" -> block(a, 1).setType(Material.valueOf(a[4]));
            case "block" -> server.print(block(a, 1).getType().name());
            case "fill" -> {
                Material m = Material.valueOf(a[7]);
                Block b1 = block(a, 1), b2 = block(a, 4);
                for (int x = Math.min(b1.getX(), b2.getX()); x <= Math.max(b1.getX(), b2.getX()); x++)
                    for (int y = Math.min(b1.getY(), b2.getY()); y <= Math.max(b1.getY(), b2.getY()); y++)
                        for (int z = Math.min(b1.getZ(), b2.getZ()); z <= Math.max(b1.getZ(), b2.getZ()); z++)
                            world.getBlockAt(x, y, z).setType(m);
            }
            case "tp" -> player(a[1]).teleport(location(a, 2));
            case "move" -> {
                Player p = player(a[1]);
                Location to = location(a, 2);
                to.setYaw(p.getLocation().getYaw());
                to.setPitch(p.getLocation().getPitch());
                // This move event carries no from or to location, so listeners can only cancel it.
                // A real PlayerMoveEvent carries both, and changing its to location redirects the
                // player.
                PlayerMoveEvent move = new PlayerMoveEvent(p);
                pm.callEvent(move);
                if (!move.isCancelled()) p.moveTo(to);
            }
            case "sneak" -> {
                if (!a[2].equals("on") && !a[2].equals("off")) throw new IllegalArgumentException();
                player(a[1]).setSneaking(a[2].equals("on"));
            }
            case "interact" -> {
                Player p = player(a[1]);
                Action action = a.length > 5 ? Action.valueOf(a[5]) : Action.RIGHT_CLICK_BLOCK;
                pm.callEvent(new PlayerInteractEvent(p, action, p.getInventory().getItemInMainHand(), block(a, 2)));
            }
            case "break" -> {
                Block b = block(a, 2);
                BlockBreakEvent breaking = new BlockBreakEvent(b, player(a[1]));
                pm.callEvent(breaking);
                // An uncancelled break only turns the block to air. A real server also drops the
                // block's items for a player in survival.
                if (!breaking.isCancelled()) b.setType(Material.AIR);
            }
            case "place" -> {
                Player p = player(a[1]);
                Block b = block(a, 2);
                // The block is placed even if the player has none of that material, and one item
                // is taken from the first slot holding it rather than from the hand, unlike a real
                // server.
                Material m = Material.valueOf(a[5]), old = b.getType();
                b.setType(m);
                BlockPlaceEvent place = new BlockPlaceEvent(b, p);
                pm.callEvent(place);
                if (place.isCancelled()) b.setType(old);
                else use(p.getInventory(), first(p.getInventory(), m));
            }
            case "click" -> {
                Player p = player(a[1]);
                Inventory menu = p.getOpenMenu();
                if (menu == null) throw new IllegalStateException(p.getName() + " has no menu open");
                ClickType click = a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                pm.callEvent(new InventoryClickEvent(p, menu, Integer.parseInt(a[2]), click));
            }
            case "eat" -> {
                Player p = player(a[1]);
                int slot = -1;
                // Takes the first edible item anywhere in the inventory, not the one in hand as on
                // a real server.
                for (int i = 0; i < p.getInventory().getSize() && slot < 0; i++) {
                    ItemStack item = p.getInventory().getItem(i);
                    if (item != null && item.getType().isEdible()) slot = i;
                }
                if (slot < 0) throw new IllegalStateException(p.getName() + " holds no food");
                PlayerItemConsumeEvent eat = new PlayerItemConsumeEvent(p, p.getInventory().getItem(slot).clone());
                pm.callEvent(eat);
                if (!eat.isCancelled()) use(p.getInventory(), slot);
            }
            case "attack" -> damage(player(a[1]), target(a[2]), DamageCause.ENTITY_ATTACK, a.length > 3 ? Double.parseDouble(a[3]) : 1);
            case "hit" -> {
                Entity damager = entity(Integer.parseInt(a[1]));
                DamageCause cause = damager instanceof FallingBlock ? DamageCause.FALLING_BLOCK : DamageCause.ENTITY_ATTACK;
                damage(damager, player(a[2]), cause, a.length > 3 ? Double.parseDouble(a[3]) : 1);
            }
            case "damage" -> {
                Player p = player(a[1]);
                EntityDamageEvent damage = new EntityDamageEvent(p, DamageCause.valueOf(a[2]), Double.parseDouble(a[3]));
                pm.callEvent(damage);
                if (!damage.isCancelled()) p.applyDamage(damage.getFinalDamage());
            }
            case "shoot" -> {
                Player p = player(a[1]);
                Projectile projectile = first(p.getInventory(), Material.SNOWBALL) >= 0
                        ? p.launchProjectile(Snowball.class) : p.launchProjectile(Arrow.class);
                if (a.length > 3) {
                    Block b = block(a, 2);
                    projectile.moveTo(b.getLocation());
                    pm.callEvent(new ProjectileHitEvent(projectile, null, b));
                } else {
                    Entity target = target(a[2]);
                    projectile.moveTo(target.getLocation());
                    pm.callEvent(new ProjectileHitEvent(projectile, target, null));
                    // An arrow hit always deals 2 here, where a real server scales arrow damage
                    // with the arrow's speed.
                    damage(projectile, target, DamageCause.PROJECTILE, projectile instanceof Snowball ? 0 : 2);
                }
                if (projectile instanceof Snowball) projectile.remove();
            }
            case "spawn" -> {
                Entity e = world.spawnEntity(location(a, 2), org.bukkit.entity.EntityType.valueOf(a[1]));
                EntitySpawnEvent spawn = new EntitySpawnEvent(e);
                pm.callEvent(spawn);
                if (spawn.isCancelled()) e.remove();
                server.print((spawn.isCancelled() ? "spawn cancelled: " : "spawned ") + a[1] + " #" + e.getEntityId());
            }
            case "tab" -> {
                Player p = player(a[1]);
                String command = line.split(" ", 3)[2];
                List<String> completions = pm.tabComplete(p, command.startsWith("/") ? command.substring(1) : command);
                server.print("[" + p.getName() + "] tab: " + String.join(" ", completions));
            }
            case "status" -> status(player(a[1]));
            case "entities" -> entities().forEach(e -> server.print("#" + e.getEntityId() + " " + e.getType()
                    + (e instanceof Player p ? " " + p.getName() : "") + " at " + format(e.getLocation())));
            case "stop" -> stop();
            default -> throw new IllegalArgumentException();
        }
    }

    private void status(Player p) {
        String name = "[" + p.getName() + "] ";
        server.print(name + "at " + format(p.getLocation()) + ", health " + p.getHealth() + "/" + p.getMaxHealth()
                + ", food " + p.getFoodLevel() + (p.isOp() ? ", op" : "") + (p.isSneaking() ? ", sneaking" : ""));
        StringJoiner items = new StringJoiner(", ", name + "inventory: ", "");
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (item != null && item.getType() != Material.AIR) items.add(i + ": " + item.getType() + " x" + item.getAmount());
        }
        server.print(items.toString());
        StringJoiner effects = new StringJoiner(", ", name + "effects: ", "");
        for (PotionEffect effect : p.getActivePotionEffects()) {
            effects.add(effect.getType().getName() + " " + (effect.getAmplifier() + 1) + " (" + effect.getDuration() + " ticks)");
        }
        server.print(effects.toString());
        Objective sidebar = p.getScoreboard() == null ? null : p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            StringBuilder lines = new StringBuilder(name + "sidebar: " + sidebar.getDisplayName());
            p.getScoreboard().getEntries().stream().filter(e -> sidebar.getScore(e).isScoreSet())
                    .sorted((x, y) -> sidebar.getScore(y).getScore() - sidebar.getScore(x).getScore())
                    .forEach(e -> lines.append(" | ").append(e));
            server.print(lines.toString());
        }
    }

    private void damage(Entity damager, Entity target, DamageCause cause, double amount) {
        EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(damager, target, cause, amount);
        pm.callEvent(damage);
        if (!damage.isCancelled() && target instanceof LivingEntity living) living.applyDamage(damage.getFinalDamage());
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalStateException(name + " is not online");
        return p;
    }

    private Entity target(String s) {
        return s.matches("\\d+") ? entity(Integer.parseInt(s)) : player(s);
    }

    private Entity entity(int id) {
        return entities().stream().filter(e -> e.getEntityId() == id).findFirst()
                .orElseThrow(() -> new IllegalStateException("No entity #" + id));
    }

    /** The online players, then the world's other entities. */
    private List<Entity> entities() {
        List<Entity> all = new ArrayList<>(server.getOnlinePlayers());
        all.addAll(world.getEntities());
        return all;
    }

    private Block block(String[] a, int i) {
        return world.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private Location location(String[] a, int i) {
        return new Location(world, Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
    }

    private static String format(Location l) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    private static int first(Inventory inv, Material m) {
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null && inv.getItem(i).getType() == m) return i;
        }
        return -1;
    }

    /** Takes one item from the slot (none if the slot is -1). */
    private static void use(Inventory inv, int slot) {
        if (slot < 0) return;
        ItemStack item = inv.getItem(slot);
        if (item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
        else inv.setItem(slot, null);
    }
}
