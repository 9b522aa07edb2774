/*
 * Schedules a daily background check and posts a single notification that summarizes due
 * reminders. scheduleDaily enqueues or cancels one unique periodic work according to the settings.
 * checkAndNotify builds the items with reminderItems and fingerprints them as a signature. It
 * compares that signature and the current day with the values stored in SharedPreferences through
 * shouldSkipReminder. It then creates the channel if needed, posts the notification and stores the
 * new day and signature.
 */
package ren.ahren.motomaintenance

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object MaintenanceReminderService {
    private const val CHANNEL_ID = "maintenance_due_reminders"
    /**
     * A fixed id makes each new reminder replace the previous notification instead of adding
     * another one.
     */
    private const val NOTIFICATION_ID = 1201
    private const val UNIQUE_WORK_NAME = "maintenance_due_daily_check"
    private const val REMINDER_PREFS_NAME = "moto_maintenance_prefs"
    /**
     * These two keys are written only after a notification has been posted.
     */
    private const val LAST_NOTIFY_DAY_KEY = "maintenance_reminder_last_notify_day_v1"
    private const val LAST_NOTIFY_SIGNATURE_KEY = "maintenance_reminder_last_signature_v1"

    /**
     * With UPDATE, enqueuing the same unique name again updates the existing work instead of
     * adding a second one.
     */
    fun scheduleDaily(context: Context, settings: AppSettings) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        if (!settings.maintenanceRemindersEnabled) {
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
            return
        }
        val request = PeriodicWorkRequestBuilder<MaintenanceReminderWorker>(
            repeatInterval = 1,
            repeatIntervalTimeUnit = TimeUnit.DAYS,
        ).build()
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun checkAndNotify(
        context: Context,
        settings: AppSettings,
        force: Boolean,
        state: AppState? = null,
    ) {
        // These early returns write nothing, so a later allowed check is not throttled by this
        // one.
        if (!settings.maintenanceRemindersEnabled) return
        if (!context.canPostNotifications()) return

        // A caller can pass a state it has already loaded. Otherwise the state is read from
        // storage.
        val due = reminderItems(
            state = state ?: MaintenanceStorage.load(context),
            settings = settings,
        )
        if (due.isEmpty()) return

        val today = System.currentTimeMillis() / DAY_IN_MILLIS
        // The signature leaves out remainingDays, so a daily countdown alone does not change it
        // and only the gap rule lets it repeat. A change in remaining km, status, item set or
        // notice does change it and causes an immediate notify.
        val signature = due.joinToString("|") { item ->
            "${item.kind}:${item.motorcycleName}:${item.itemName}:${item.status}:${item.remainingKm}:${item.insuranceNotice?.name.orEmpty()}"
        }
        val prefs = context.getSharedPreferences(REMINDER_PREFS_NAME, Context.MODE_PRIVATE)
        // The defaults Long.MIN_VALUE and null mean the first check is never skipped, because the
        // signatures differ.
        val lastDay = prefs.getLong(LAST_NOTIFY_DAY_KEY, Long.MIN_VALUE)
        val lastSignature = prefs.getString(LAST_NOTIFY_SIGNATURE_KEY, null)
        if (shouldSkipReminder(force, signature, lastSignature, today, lastDay, due, settings.reminderAdvanceDays)) {
            return
        }

        ensureChannel(context)
        val copy = appCopy(settings.resolvedLanguage())
        val title = reminderNotificationTitle(due, copy)
        // Only the first three items in sorted order appear in the body.
        val rawBody = due.take(3).joinToString("；") { item ->
            val dueWhat = item.displayName(copy)
            "${item.motorcycleName} · $dueWhat ${item.reminderText(copy, settings)}"
        }
        // If the package has no launch intent, an empty Intent is used instead.
        val openAppIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent()
        openAppIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(ren.ahren.motomaintenance.core.R.drawable.ic_maintenance_notification)
            .setContentTitle(title)
            .setContentText(rawBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(rawBody))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        notificationManager.notify(NOTIFICATION_ID, notification)
        // The stored day and signature are updated after every post, forced ones included, so the
        // gap is always measured from the last notification shown.
        prefs.edit {
            putLong(LAST_NOTIFY_DAY_KEY, today)
            putString(LAST_NOTIFY_SIGNATURE_KEY, signature)
        }
    }

    private fun ensureChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        // An existing channel is left untouched, so its name and importance are not reset here.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(ren.ahren.motomaintenance.core.R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Maintenance due reminders"
        }
        notificationManager.createNotificationChannel(channel)
    }
}
