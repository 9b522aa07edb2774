/*
 * Re-registers the daily reminder schedule from the current settings, and runs an immediate
 * reminder check against stored state only when privacy consent has been given.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun scheduleReminders(
    context: Context,
    privacyConsentAccepted: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
) {
    // Without privacy consent, reminders are scheduled with notifications turned off.
    if (!privacyConsentAccepted.value) {
        MaintenanceReminderService.scheduleDaily(
            context,
            appSettings.value.copy(maintenanceRemindersEnabled = false),
        )
        return
    }

    MaintenanceReminderService.scheduleDaily(context, appSettings.value)
    // The check reads state through MaintenanceStorage rather than from the UI lists.
    val state = MaintenanceStorage.loadOnIo(context)
    MaintenanceReminderService.checkAndNotify(context, appSettings.value, false, state)
}
