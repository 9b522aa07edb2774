package ren.ahren.motomaintenance

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPreferencesHomeFabReachStore(
    private val prefs: SharedPreferences
) : HomeFabReachStore {
    override fun readOffsetDp(): Float? {
        // Checks for the key first, so a stored 0 differs from no value (null).
        if (!prefs.contains("collapsed_vertical_offset_dp")) return null
        return prefs.getFloat("collapsed_vertical_offset_dp", 0f)
    }

    override fun writeOffsetDp(offsetDp: Float) {
        prefs.edit { putFloat("collapsed_vertical_offset_dp", offsetDp) }
    }
}
