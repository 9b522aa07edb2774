/*
 * Renders one maintenance project row in a lazy list by reading the summary at the given index and
 * handing it, with callbacks, to MaintenanceProjectCard. Expansion lives in a shared snapshot list
 * of project keys, so a row counts as expanded while its key is present in that list. Edit, rename
 * and delete requests work by writing the chosen summary into shared state holders, and the two
 * dismiss callbacks reset the edit and delete holders to null.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MaintenanceProjectItem(
    index: Int,
    items: List<MaintenanceProjectSummary>,
    expandedProjectKeys: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    copy: AppCopy,
    appSettings: MutableState<AppSettings>,
    editTarget: MutableState<MaintenanceProjectSummary?>,
    renameTarget: MutableState<MaintenanceProjectSummary?>,
    deleteTarget: MutableState<MaintenanceProjectSummary?>,
    warningOrbitProjectKey: MutableState<String?>,
    warningOrbitNonce: MutableIntState,
    onEditRecord: (MaintenanceRecord) -> Unit,
) {
    val summary = items[index]
    val expanded = expandedProjectKeys.contains(summary.projectKey)
    val settings = appSettings.value
    // Toggles this project's key in the expanded set
    val onToggleExpand = remember<() -> Unit>(expanded, expandedProjectKeys, summary) {
        // expanded is captured when the toggle is remembered. It is a key so the toggle is
        // rebuilt after each change.
        ToggleProjectExpansion(expanded, expandedProjectKeys, summary)
    }
    // These setters are remembered without keys, so the card receives the same lambda instances on
    // each recomposition.
    val onEditTarget = remember { { target: MaintenanceProjectSummary? -> editTarget.value = target } }
    val onRenameTarget = remember { { target: MaintenanceProjectSummary? -> renameTarget.value = target } }
    val onDeleteTarget = remember { { target: MaintenanceProjectSummary? -> deleteTarget.value = target } }
    val onDeleteDismiss = remember { { _: Any? -> deleteTarget.value = null } }
    val onEditDismiss = remember { { _: Any? -> editTarget.value = null } }
    // Only the card whose key matches the warning orbit key receives the nonce; for example, a
    // matching key with nonce 3 passes 3, and every other card gets null.
    val warningPulseNonce = if (summary.projectKey == warningOrbitProjectKey.value) {
        warningOrbitNonce.intValue
    } else {
        null
    }
    MaintenanceProjectCard(
        summary = summary,
        expanded = expanded,
        copy = copy,
        settings = settings,
        onToggleExpand = onToggleExpand,
        onEditTarget = onEditTarget,
        onRenameTarget = onRenameTarget,
        onDeleteTarget = onDeleteTarget,
        onDeleteDismiss = onDeleteDismiss,
        onEditDismiss = onEditDismiss,
        warningPulseNonce = warningPulseNonce,
        onEditRecord = onEditRecord,
    )
}
