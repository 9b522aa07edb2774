/*
 * Reads the reminder settings and the stored app state, then passes both to
 * MaintenanceReminderService.checkAndNotify. Stored settings are first filled from build-dependent
 * defaults and then run through resolveAppSettings with the same build flag.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ren.ahren.motomaintenance.core.R

class MaintenanceReminderWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val isOverseasBuild = applicationContext.resources.getBoolean(R.bool.is_overseas_build)
        val settings = resolveAppSettings(
            MaintenanceStorage.loadSettings(applicationContext, defaultAppSettings(isOverseasBuild)),
            isOverseasBuild,
        )
        // Only the state load is moved to Dispatchers.IO. Settings are read on the worker's own
        // dispatcher.
        val state = withContext(Dispatchers.IO) { MaintenanceStorage.load(applicationContext) }
        MaintenanceReminderService.checkAndNotify(applicationContext, settings, false, state)
        return Result.success()
    }
}
