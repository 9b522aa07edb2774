/*
 * Submits user feedback through CloudSyncService and reports the outcome through the feedback
 * notice state. When diagnostics are requested, a snapshot of the current lists, the cloud session
 * and the last sync message is built first and sent with the feedback. Otherwise null is sent in
 * its place. Success and failure each set feedbackMessage and feedbackNoticeKind, with the failure
 * text coming from market.cloudErrorMessage.
 */
package ren.ahren.motomaintenance

import android.content.Context

internal suspend fun sendFeedback(
    includeDiagnostics: Boolean,
    context: Context,
    content: String,
    contact: String,
    insurancePolicies: androidx.compose.runtime.snapshots.SnapshotStateList<InsurancePolicy>,
    motorcycles: androidx.compose.runtime.snapshots.SnapshotStateList<Motorcycle>,
    records: androidx.compose.runtime.snapshots.SnapshotStateList<MaintenanceRecord>,
    fuelRecords: androidx.compose.runtime.snapshots.SnapshotStateList<FuelRecord>,
    mileageRecords: androidx.compose.runtime.snapshots.SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: androidx.compose.runtime.snapshots.SnapshotStateList<IgnoredFuelSegment>,
    selectedMotorcycleId: androidx.compose.runtime.MutableState<String>,
    cloudSession: androidx.compose.runtime.MutableState<CloudSession?>,
    syncMessage: androidx.compose.runtime.MutableState<String>,
    copy: AppCopy,
    feedbackMessage: androidx.compose.runtime.MutableState<String>,
    feedbackNoticeKind: androidx.compose.runtime.MutableState<StatusNoticeKind?>,
    market: MarketHooks,
    feedbackBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    val diagnostics = if (includeDiagnostics) {
        // Diagnostics are assembled by currentState from the in-memory snapshot lists and selected
        // id, not reloaded from storage.
        buildFeedbackDiagnostics(
            context = context,
            state = currentState(
                insurancePolicies = insurancePolicies,
                motorcycles = motorcycles,
                records = records,
                fuelRecords = fuelRecords,
                mileageRecords = mileageRecords,
                ignoredFuelSegments = ignoredFuelSegments,
                selectedMotorcycleId = selectedMotorcycleId,
            ),
            session = cloudSession.value,
            lastSyncMessage = syncMessage.value,
        )
    } else {
        null
    }
    // The returned result is handled by its onSuccess and onFailure callbacks, so exactly one
    // notice is set for each submission.
    CloudSyncService.submitFeedback(
        content = content,
        contact = contact,
        diagnostics = diagnostics,
    ).onSuccess {
        setFeedbackNotice(
            feedbackMessage,
            feedbackNoticeKind,
            copy.t("反馈已提交，感谢你的帮助。", "Feedback submitted. Thank you."),
            StatusNoticeKind.Success,
        )
    }.onFailure { error ->
        setFeedbackNotice(
            feedbackMessage,
            feedbackNoticeKind,
            market.cloudErrorMessage(error, copy, false),
            StatusNoticeKind.Error,
        )
    }
    // Cleared only after one of the two callbacks has set its notice, so any busy flag the caller
    // set is released after either outcome.
    feedbackBusy.value = false
}
