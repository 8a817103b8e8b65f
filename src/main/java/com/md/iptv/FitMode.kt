/*
 * Enumerates picture placements, cycles through them, gives forced frame ratios, maps pinch
 * gestures to modes, and stores the choice through caller-supplied read and write functions.
 */
package com.md.iptv

/**
 * How the picture should sit in the frame.
 */
enum class FitMode(val key: String, val label: String, val hint: String) {
    FIT("fit", "Fit", "Whole picture, original shape (bars if the shapes differ)"),
    ZOOM("zoom", "Zoom", "Fills the screen, trims the edges, no distortion"),
    STRETCH("stretch", "Stretch", "Fills the screen, picture may look distorted"),
    R169("r169", "16:9", "Force widescreen shape"),
    R43("r43", "4:3", "Force the old TV shape");

    /**
     * Wraps past the last entry, so R43.next() returns FIT.
     */
    fun next(): FitMode = values()[(ordinal + 1) % values().size]

    /** Forced frame ratio for the non-adaptive modes; null = let the picture decide. */
    val forcedRatio: Float?
        get() = when (this) {
            R169 -> 16f / 9f
            R43 -> 4f / 3f
            else -> null
        }

    /**
     * Turn a pinch into a mode: stretching the image goes BIG = ZOOM, squeezing it
     * goes SMALL = FIT. Returns the same mode for a small wobble.
     */
    fun afterPinch(scale: Float): FitMode = when {
        // A pinch must pass 12% either way to switch: 1.2 gives ZOOM, while 0.9 keeps the current
        // mode.
        scale >= 1.12f -> ZOOM
        scale <= 0.88f -> FIT
        else -> this
    }

    companion object {
        const val PREF_KEY = "fit_mode"

        /**
         * Unknown or null keys fall back to FIT, so a stale stored value still yields a mode.
         */
        fun fromKey(k: String?): FitMode = values().firstOrNull { it.key == k } ?: FIT

        fun load(read: (String, String) -> String): FitMode = fromKey(read(PREF_KEY, FIT.key))

        fun save(mode: FitMode, write: (String, String) -> Unit) = write(PREF_KEY, mode.key)
    }
}
