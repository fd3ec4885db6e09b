// Stand-in of the Bukkit API's Objective: a titled column of scores, shown in a display slot.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final String name;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private String displayName;
    private DisplaySlot displaySlot;

    Objective(Scoreboard scoreboard, String name) {
        this.name = name;
        this.displayName = name;
    }

    Map<String, Integer> scores() {
        return scores;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        // Other objectives keep this slot too, unlike Bukkit, where a slot holds one objective.
        displaySlot = slot;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }
}
