/*
 * Holds the user's theme choice, turns it into a dark flag, and restores it from a stored enum
 * name.
 */
package ren.ahren.motomaintenance

enum class ThemePreference {
    SYSTEM,
    LIGHT,
    DARK;

    fun resolveDarkTheme(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    /**
     * The receiver is ignored, so the result only flips whatever is currently shown.
     */
    fun afterHeaderToggle(currentlyDark: Boolean): ThemePreference =
        if (currentlyDark) LIGHT else DARK

    companion object {
        /**
         * A null name returns default. An unknown name makes valueOf throw, and runCatching turns
         * that into default.
         */
        fun fromStoredName(
            stored: String?,
            default: ThemePreference = SYSTEM,
        ): ThemePreference =
            runCatching { stored?.let(::valueOf) }.getOrNull() ?: default
    }
}
