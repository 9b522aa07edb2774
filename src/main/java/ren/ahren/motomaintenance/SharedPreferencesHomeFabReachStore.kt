/*
 * Stores one float offset in dp in SharedPreferences under a single key.
 */
package ren.ahren.motomaintenance

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPreferencesHomeFabReachStore(
    private val prefs: SharedPreferences
) : HomeFabReachStore {
    override fun readOffsetDp(): Float? {
        // The contains check makes an absent value read as null instead of the 0f default.
        if (!prefs.contains(HOME_FAB_REACH_OFFSET_DP_KEY)) return null
        return prefs.getFloat(HOME_FAB_REACH_OFFSET_DP_KEY, 0f)
    }

    override fun writeOffsetDp(offsetDp: Float) {
        prefs.edit { putFloat(HOME_FAB_REACH_OFFSET_DP_KEY, offsetDp) }
    }
}
