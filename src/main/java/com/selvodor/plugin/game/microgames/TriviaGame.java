/*
 * Runs one chat trivia round. start teleports players, registers this object as a chat listener,
 * picks a random stored question and starts the timer. Chat from alive players who are not yet
 * judged is then hidden and compared to the answer, and a match is recorded as a win on the main
 * thread. end stops the task, marks every other alive player a loser and unregisters the listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class TriviaGame extends Microgame implements Listener {

    private final Map<String, String> questions = new HashMap<>();
    /**
     * Set by start and compared ignoring case with the trimmed message, so a message of " paris "
     * matches "Paris".
     */
    private String currentAnswer = "";

    public TriviaGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
        questions.put("What is 5 + 7?", "12");
        questions.put("In what year did World War II start?", "1939");
        questions.put("What is the capital of France?", "Paris");
        questions.put("What block is used to build a Nether Portal?", "Obsidian");
        questions.put("What is the name of the alternate dimension with the Ender Dragon?", "The End");
        questions.put("How many hours in a day?", "24");
        questions.put("What tool is used to mine stone?", "Pickaxe");
        questions.put("What mob blows up when it gets near you?", "Creeper");
    }

    @Override
    public void start() {
        teleportPlayers();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        Random random = new Random();
        // The keys are copied to an array so one can be picked by index; with eight entries,
        // nextInt(8) gives 0 to 7.
        Object[] keys = questions.keySet().toArray();
        String question = (String) keys[random.nextInt(keys.length)];
        this.currentAnswer = questions.get(question);

        broadcast("§6§lTRIVIA TIME!");
        broadcast("§e" + question);
        broadcast("§7Type the answer in chat to win!");

        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls();
    }

    @Override
    public void end() {
        if (gameTask != null) gameTask.cancel();

        // Each alive player not in winners becomes a loser, including anyone who never answered.
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid)) {
                addLoser(uuid);
            }
        }

        // Without unregistering, chat would keep being judged after the round is over.
        AsyncPlayerChatEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "trivia";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null;
    }

    /**
     * LOWEST priority runs this before other chat listeners, so they see answers already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!game.getAlivePlayers().contains(uuid)) return;
        if (winners.contains(uuid) || losers.contains(uuid)) {
            // Allow chatting but don't process as answer
            return;
        }

        // It's an answer attempt
        event.setCancelled(true);
        String msg = event.getMessage().trim();

        if (msg.equalsIgnoreCase(currentAnswer)) {
            // The chat event may fire off the main thread, so the win is applied in a task
            // scheduled on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A second right answer sent before this ran, or a round already over, counts no more.
                if (winners.contains(uuid) || losers.contains(uuid)) return;
                addWinner(uuid);
                broadcast("§a" + player.getName() + " guessed the answer!");
            });
        } else {
            // Only the sender is told, and they may keep guessing until the round ends.
            player.sendMessage("§cWrong answer!");
        }
    }
}
