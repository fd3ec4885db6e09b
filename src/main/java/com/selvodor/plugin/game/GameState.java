package com.selvodor.plugin.game;

/**
 * Enumeration representing the possible states of a game.
 */
public enum GameState {

    /**
     * Game is waiting for players to join (lobby).
     */
    WAITING,

    /**
     * Game is in countdown before starting.
     */
    STARTING,

    /**
     * Game is actively running with microgames.
     */
    IN_GAME,

    /**
     * Game is ending.
     */
    ENDING,

    /**
     * Game is disabled.
     */
    DISABLED
}
