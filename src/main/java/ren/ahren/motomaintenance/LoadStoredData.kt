/*
 * Reads the saved maintenance state once through MaintenanceStorage.loadResultOnIo and copies it
 * into the Compose snapshot lists and states that the UI observes. A readable or empty result
 * fills the six lists and the selected motorcycle id. An unreadable result leaves them untouched,
 * sets localUnreadable and shows an error notice. After any of the three outcomes localHydrated
 * becomes true. The lists are appended to rather than cleared, so this expects to run on empty
 * lists.
 */
package ren.ahren.motomaintenance

import android.content.Context

internal suspend fun loadStoredData(
    context: Context,
    motorcycles: androidx.compose.runtime.snapshots.SnapshotStateList<Motorcycle>,
    records: androidx.compose.runtime.snapshots.SnapshotStateList<MaintenanceRecord>,
    fuelRecords: androidx.compose.runtime.snapshots.SnapshotStateList<FuelRecord>,
    mileageRecords: androidx.compose.runtime.snapshots.SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: androidx.compose.runtime.snapshots.SnapshotStateList<IgnoredFuelSegment>,
    insurancePolicies: androidx.compose.runtime.snapshots.SnapshotStateList<InsurancePolicy>,
    copy: AppCopy,
    selectedMotorcycleId: androidx.compose.runtime.MutableState<String>,
    localUnreadable: androidx.compose.runtime.MutableState<Boolean>,
    syncMessage: androidx.compose.runtime.MutableState<String>,
    syncNoticeKind: androidx.compose.runtime.MutableState<StatusNoticeKind>,
    localHydrated: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The load suspends here, and each of the three result kinds is handled in its own branch.
    when (val storedResult = MaintenanceStorage.loadResultOnIo(context)) {
        is StoredLoadResult.Readable -> {
            motorcycles.addAll(storedResult.state.motorcycles)
            records.addAll(storedResult.state.records)
            fuelRecords.addAll(storedResult.state.fuelRecords)
            mileageRecords.addAll(storedResult.state.mileageRecords)
            ignoredFuelSegments.addAll(storedResult.state.ignoredFuelSegments)
            // Only insurance policies pass through coalesceCompulsoryInsurancePolicies before
            // insertion; the other lists are copied exactly as stored.
            insurancePolicies.addAll(coalesceCompulsoryInsurancePolicies(storedResult.state.insurancePolicies))
            selectedMotorcycleId.value = storedResult.state.selectedMotorcycleId
        }

        is StoredLoadResult.Unreadable -> {
            // The lists and selected id are left as they were, so the UI shows no records while
            // this flag is set.
            localUnreadable.value = true
            setSyncNotice(
                syncMessage,
                syncNoticeKind,
                copy.t(
                    "本机数据无法读取，已保留原文件，未覆盖。",
                    "Local data could not be read. The original file was kept and was not overwritten.",
                ),
                StatusNoticeKind.Error,
            )
        }

        is StoredLoadResult.Empty -> {
            // An Empty result still carries a state object, which is copied exactly as in the
            // Readable branch.
            motorcycles.addAll(storedResult.state.motorcycles)
            records.addAll(storedResult.state.records)
            fuelRecords.addAll(storedResult.state.fuelRecords)
            mileageRecords.addAll(storedResult.state.mileageRecords)
            ignoredFuelSegments.addAll(storedResult.state.ignoredFuelSegments)
            insurancePolicies.addAll(coalesceCompulsoryInsurancePolicies(storedResult.state.insurancePolicies))
            selectedMotorcycleId.value = storedResult.state.selectedMotorcycleId
        }
    }

    // Set after every branch, including Unreadable, so it means the load attempt has finished, not
    // that data was found.
    localHydrated.value = true
}
