package ren.ahren.motomaintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The selected bike's maintenance items: the due banner (tapping it scrolls to the most urgent
 * item and runs the focus orbit around it), the section row, then one [MaintenanceProjectItem]
 * per project, or the empty texts when the bike has no records. Rename and the merge it may ask
 * for are dialogs of this page; log-again, delete and a history line's edit (whose form holds
 * the service's delete) go through the root's entry and delete overlays.
 */
@Composable
internal fun MaintenancePage(app: AppStateHolders) {
    val copy = app.copy
    val settings = app.appSettings.value
    val bike = app.selectedMotorcycle
    val projects = if (bike == null) emptyList() else maintenanceProjectSummaries(
        records = app.records.filter { it.motorcycleId == bike.id },
        currentMileageKm = bike.currentMileageKm,
        nowMillis = System.currentTimeMillis(),
    )
    val expandedProjectKeys = remember { mutableStateListOf<String>() }
    val renameTarget = remember { mutableStateOf<MaintenanceProjectSummary?>(null) }
    val pendingMerge = remember { mutableStateOf<PendingProjectMerge?>(null) }
    val warningOrbitProjectKey = remember { mutableStateOf<String?>(null) }
    val warningOrbitNonce = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The card's log-again and delete actions land in these page holders; each is handed on at
    // once to the root's target and overlay, and cleared so the same item can be picked again.
    val logAgainFor = remember { mutableStateOf<MaintenanceProjectSummary?>(null) }
    val deleteFor = remember { mutableStateOf<MaintenanceProjectSummary?>(null) }
    LaunchedEffect(logAgainFor.value) {
        val summary = logAgainFor.value ?: return@LaunchedEffect
        openHomeSpeedDial(app, HomeSpeedDialAction.Maintenance)
        SelectNewMaintenanceTarget(app.editTarget)(summary)
        logAgainFor.value = null
    }
    LaunchedEffect(deleteFor.value) {
        val summary = deleteFor.value ?: return@LaunchedEffect
        SelectProjectDeleteTarget(app.deleteTarget)(summary)
        app.overlay.value = OverlayContent.DeleteConfirm
        deleteFor.value = null
    }

    val urgent = mostUrgentMaintenanceProject(projects, settings.reminderAdvanceKm, settings.reminderAdvanceDays)
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (urgent != null) {
            item {
                val dueCount = projects.count {
                    it.status(settings.reminderAdvanceKm, settings.reminderAdvanceDays) in
                        setOf(ProjectStatus.OVERDUE, ProjectStatus.SOON)
                }
                Card(
                    modifier = Modifier.fillMaxWidth().clickable {
                        scope.launch {
                            scrollToWarningOrbitProject(
                                shouldShowBikeSwitcher = false,
                                projectIndex = projects.indexOf(urgent),
                                maintenanceListState = listState,
                                target = urgent,
                                warningOrbitProjectKey = warningOrbitProjectKey,
                                warningOrbitNonce = warningOrbitNonce,
                            )
                        }
                    },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Text(copy.dueWarning(dueCount), modifier = Modifier.padding(16.dp))
                }
            }
        }
        // The fixed row ahead of the projects that maintenanceListIndex counts.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(copy.maintenanceSection, style = MaterialTheme.typography.titleMedium)
                if (projects.isEmpty()) {
                    Text(copy.noMaintenanceTitle, style = MaterialTheme.typography.titleSmall)
                    Text(copy.noMaintenanceSubtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        items(projects.size, key = { projects[it].projectKey }) { index ->
            MaintenanceProjectItem(
                index = index,
                items = projects,
                expandedProjectKeys = expandedProjectKeys,
                copy = copy,
                appSettings = app.appSettings,
                editTarget = logAgainFor,
                renameTarget = renameTarget,
                deleteTarget = deleteFor,
                warningOrbitProjectKey = warningOrbitProjectKey,
                warningOrbitNonce = warningOrbitNonce,
                onEditRecord = {
                    SelectMaintenanceEditTarget(app.editTarget)(it)
                    app.overlay.value = OverlayContent.Entry
                },
            )
        }
    }

    renameTarget.value?.let { from ->
        var name by remember(from) { mutableStateOf(from.itemName) }
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text(copy.t("重命名", "Rename")) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(copy.nameLabel) },
                    singleLine = true,
                    // One width that fits both of the dialog's measure passes, so its layout settles.
                    modifier = Modifier.width(240.dp),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    renameTarget.value = null
                    // A name another item owns would merge the two, so that is asked first.
                    val into = collidingMaintenanceProject(projects, from.projectKey, name)
                    if (into != null) {
                        pendingMerge.value = PendingProjectMerge(from = from, into = into)
                    } else {
                        renameProject(app, from, name)
                    }
                }) { Text(copy.save) }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text(copy.cancel) } },
        )
    }
    pendingMerge.value?.let { merge ->
        AlertDialog(
            onDismissRequest = { pendingMerge.value = null },
            title = { Text(copy.t("合并项目", "Merge items")) },
            text = {
                Text(
                    copy.t(
                        "“${merge.into.itemName}”已存在。要把“${merge.from.itemName}”的记录合并进去吗？",
                        "\"${merge.into.itemName}\" already exists. Merge the records of \"${merge.from.itemName}\" into it?",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingMerge.value = null
                    renameProject(app, merge.from, merge.into.itemName)
                }) { Text(copy.t("合并", "Merge")) }
            },
            dismissButton = { TextButton(onClick = { pendingMerge.value = null }) { Text(copy.cancel) } },
        )
    }
}

/** Renames [summary] across its bike's records (merging it into an item of that name) and saves. */
private fun renameProject(app: AppStateHolders, summary: MaintenanceProjectSummary, newItemName: String) {
    val motorcycleId = summary.history.firstOrNull()?.motorcycleId ?: return
    if (rewriteProjectItemNames(app.records, motorcycleId, summary.projectKey, newItemName) > 0) {
        app.persistAndRequestSync()
    }
}

/**
 * Deletes the project [summary] from its bike's records and saves: a record that held only this
 * item goes, one shared with other items keeps those.
 */
internal fun deleteProject(app: AppStateHolders, summary: MaintenanceProjectSummary) {
    val motorcycleId = summary.history.firstOrNull()?.motorcycleId ?: return
    if (removeMaintenanceProject(app.records, motorcycleId, summary.projectKey) > 0) {
        app.persistAndRequestSync()
    }
}
