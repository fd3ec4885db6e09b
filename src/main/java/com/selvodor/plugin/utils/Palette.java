package com.selvodor.plugin.utils;

/**
 * Single source of truth for the plugin's chat color palette.
 *
 * <p>
 * The entire UI is built around three colors — one for structure/emphasis, one
 * for positive/success feedback, and one for warnings/errors — plus a neutral
 * gray for secondary text. Chat messages, menus, and scoreboards should pull
 * from these constants rather than hardcoding color values, so the palette can
 * be retuned in one place.
 * </p>
 */
public final class Palette {

    /** Titles, labels, structural accents, and emphasized values. */
    public static final String PRIMARY = "\u00a76";

    /** Wins, joins, confirmations, and positive feedback. */
    public static final String SUCCESS = "\u00a7a";

    /** Warnings, errors, and negative feedback. */
    public static final String DANGER = "\u00a7c";

    /** Secondary/body text. */
    public static final String TEXT = "\u00a77";

    /** Heading emphasis. */
    public static final String BOLD = "\u00a7l";

    /** Clears all formatting between segments on one line. */
    public static final String RESET = "\u00a7r";

    private Palette() {
    }

    /** Opening prefix for a section heading. */
    public static String title() {
        return PRIMARY + BOLD;
    }
}
