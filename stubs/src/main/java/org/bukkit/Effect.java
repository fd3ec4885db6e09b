// Stand-in of the Bukkit API's Effect: the one visual effect the plug-in plays (a no-op here).
package org.bukkit;

public enum Effect {
    STEP_SOUND
}
