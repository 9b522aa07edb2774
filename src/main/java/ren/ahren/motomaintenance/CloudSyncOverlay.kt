/*
 * Builds the account and sync overlay, the feedback overlay and the upload-conflict dialog, and
 * runs the root's cloud side effects, all by reading and writing the shared state holders in
 * AppStateHolders. Account requests started from the overlays go through runCloudAction, which
 * sets syncBusy around one coroutine on app.coroutineScope; the outcome is reported through
 * syncMessage and syncNoticeKind by showCloudError or showSyncSuccess. An upload that meets a
 * newer cloud version stores that version in pendingUploadConflict. CloudSyncEffects then swaps
 * the overlay to UploadConflict, whose choice downloads, force-uploads against that version, or
 * defers the conflict. Sign-up, resend and password reset can first wait for a market security
 * check, which hands its token to the parked request.
 */
package ren.ahren.motomaintenance

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * The header's sync / backup overlay: the sign-in form while signed out, the account status while
 * signed in, the connection diagnostics, the sync notice and the local backup section.
 */
@Composable
internal fun CloudSyncOverlay(app: AppStateHolders) {
    val copy = app.copy
    // The session is read through .value during composition, so signing in or out recomposes the
    // overlay and swaps the sign-in form for the account status section.
    val session = app.cloudSession.value
    // While busy is true, every request button below is disabled and so is the local backup
    // section, so this overlay cannot start a second account request while one runs. Done stays
    // enabled.
    val busy = app.syncBusy.value
    // The typed email and password exist only in this composition's remember. They start empty
    // each time the overlay enters composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // When true, the delete confirmation dialog at the end of this composable is shown. The delete
    // request runs only from that dialog's confirm button.
    var confirmDelete by remember { mutableStateOf(false) }
    // A request that waits for the market's security check; the domestic build has none.
    var pendingCheck by remember { mutableStateOf<(suspend (String?) -> Unit)?>(null) }
    // A null hook means no security dialog can be shown, and withSecurityCheck then runs the
    // request at once with a null token.
    val securityCheck = app.marketHooks.securityCheckDialog
    // Parks the action in pendingCheck only when the build requires the check and a dialog hook
    // exists; otherwise it runs now through runCloudAction with a null token. Sign-up, resend and
    // password reset use this path; sign-in calls runCloudAction directly and never waits for a
    // check.
    fun withSecurityCheck(action: suspend (String?) -> Unit) {
        if (ApiConfig.requiresTurnstile && securityCheck != null) pendingCheck = action else runCloudAction(app) { action(null) }
    }
    // Clearing overlay is the only way the overlay closes; back, the host's close control and Done
    // all call this.
    val close = { app.overlay.value = null }
    // The system back gesture closes the overlay rather than leaving the screen.
    BackHandler(onBack = close)
    Surface(modifier = Modifier.fillMaxSize()) {
        FormOverlayHost(copy = copy, title = copy.cloudTitle, onClose = close) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The message is chosen in priority order: processing while busy, then any stored
                // sync message, then the default text for the session state. The kind is forced to
                // Info while busy or when no message is stored, so a leftover Error kind never
                // colours the default or processing text.
                StatusNoticeText(
                    message = when {
                        busy -> copy.processing
                        app.syncMessage.value.isNotBlank() -> app.syncMessage.value
                        session != null -> copy.cloudDefaultLoggedIn
                        else -> copy.cloudDefaultLoggedOut
                    },
                    kind = if (busy || app.syncMessage.value.isBlank()) StatusNoticeKind.Info else app.syncNoticeKind.value,
                )
                if (session == null) {
                    DialogSection(title = copy.accountLoginSection, icon = Icons.Rounded.AccountCircle) {
                        Text(copy.cloudLoginHelp, style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text(copy.emailLabel) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text(copy.passwordLabel) },
                            placeholder = { Text(copy.passwordPlaceholder) },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Both buttons take weight 1f, so they split the row equally.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StandardButton(
                                text = copy.signIn,
                                enabled = !busy,
                                modifier = Modifier.weight(1f),
                                onClick = { runCloudAction(app) { signInWithApp(app, email.trim(), password) } },
                            )
                            // The trimmed email is fixed at click time, before any security check.
                            // The password, by contrast, is read when the parked action finally
                            // runs.
                            OutlinedButton(enabled = !busy, modifier = Modifier.weight(1f), onClick = {
                                val trimmed = email.trim()
                                withSecurityCheck { token ->
                                    // Signing up signs in at once; a server that wants the mail
                                    // verified first answers the sign-in with email_not_confirmed.
                                    CloudSyncService.signUp(trimmed, password, token)
                                        .onSuccess { signInWithApp(app, trimmed, password) }
                                        .onFailure { showCloudError(app, it) }
                                }
                            }) { Text(copy.signUp) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(enabled = !busy, onClick = {
                                val trimmed = email.trim()
                                withSecurityCheck { token ->
                                    CloudSyncService.resendVerification(trimmed, token).onSuccess {
                                        // showSyncSuccess also clears the failure count, so the
                                        // next error message starts from a fresh count.
                                        showSyncSuccess(app, copy.t("验证邮件已发送，请查收。", "Verification email sent. Please check your inbox."))
                                    }.onFailure { showCloudError(app, it) }
                                }
                            }) { Text(copy.resendVerification) }
                            TextButton(enabled = !busy, onClick = {
                                val trimmed = email.trim()
                                withSecurityCheck { token ->
                                    CloudSyncService.sendPasswordReset(trimmed, token).onSuccess {
                                        showSyncSuccess(app, copy.t("重置密码邮件已发送，请查收。", "Password reset email sent. Please check your inbox."))
                                    }.onFailure { showCloudError(app, it) }
                                }
                            }) { Text(copy.passwordReset) }
                        }
                    }
                } else {
                    DialogSection(title = copy.accountStatusSection, icon = Icons.Rounded.AccountCircle) {
                        Text(copy.cloudLoggedIn, style = MaterialTheme.typography.bodyMedium)
                        // Only the first eight characters of the user id are shown. An id shorter
                        // than eight comes out whole, because take never fails on short strings.
                        Text("${copy.accountIdPrefix}: ${session.userId.take(8)}", style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StandardButton(
                                text = copy.uploadLocal,
                                enabled = !busy,
                                modifier = Modifier.weight(1f),
                                onClick = { runCloudAction(app) { uploadLocalCopy(app, MaintenanceStorage.loadCloudVersion(app.context), force = false) } },
                            )
                            // Download replaces local data with the cloud copy without any
                            // conflict prompt.
                            OutlinedButton(enabled = !busy, modifier = Modifier.weight(1f), onClick = {
                                runCloudAction(app) { downloadCloudCopy(app) }
                            }) { Text(copy.downloadCloud) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Sign-out bypasses runCloudAction, so it works even when no API
                            // address is configured and never sets syncBusy.
                            OutlinedButton(enabled = !busy, onClick = { signOut(app) }) { Text(copy.signOut) }
                            // This only opens the confirmation; nothing is deleted until the
                            // dialog's confirm button is pressed.
                            TextButton(enabled = !busy, onClick = { confirmDelete = true }) {
                                Text(copy.deleteCloudAccount, color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
                // Diagnostics go through runCloudAction like every other request, so the health
                // check is refused without a configured API.
                OutlinedButton(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = { runDiagnostics(app) }) {
                    Text(copy.runDiagnostics)
                }
                // The local backup controls are disabled during a cloud request as well.
                LocalBackupSection(app, enabled = !busy)
                // Done is never disabled, so the overlay can be closed while a request is still
                // running; the request keeps running on app.coroutineScope.
                StandardButton(text = copy.done, onClick = close, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    // The hook is composed only while an action is parked. Dismissing it clears pendingCheck, and
    // the action is dropped without running. A token clears pendingCheck first, so the dialog
    // leaves composition, and then runs the action with that token.
    pendingCheck?.let { action ->
        securityCheck?.invoke(copy, { pendingCheck = null }) { token ->
            pendingCheck = null
            runCloudAction(app) { action(token) }
        }
    }
    // Confirm hides the dialog before starting the delete, so the dialog cannot be confirmed
    // twice. Dismissing or cancelling only hides it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(copy.deleteCloudAccount) },
            text = {
                Text(copy.t(
                    "云端账号和同步数据将被永久删除，本机数据会保留。",
                    "The cloud account and its synced data will be deleted for good. Data on this device stays.",
                ))
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    runCloudAction(app) { deleteAccountWithApp(app) }
                }) { Text(copy.t("确认删除", "Delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(copy.cancel) } },
        )
    }
}

/** The message of a notice, coloured by its kind. */
@Composable
private fun StatusNoticeText(message: String, kind: StatusNoticeKind) {
    // Error uses the theme's error colour, Success uses primary, and Info uses onSurfaceVariant.
    // Adding a new kind makes this when non-exhaustive, so it must be extended here.
    val color = when (kind) {
        StatusNoticeKind.Error -> MaterialTheme.colorScheme.error
        StatusNoticeKind.Success -> MaterialTheme.colorScheme.primary
        StatusNoticeKind.Info -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(message, color = color, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Runs one account request with syncBusy set, and clears it after. With no https API address the
 * request is not made and apiNotConfigured is shown.
 */
private fun runCloudAction(app: AppStateHolders, action: suspend () -> Unit) {
    // The configuration check runs before syncBusy is set, so a refused request never leaves the
    // UI stuck in the busy state.
    if (!ApiConfig.isConfigured()) {
        setSyncNotice(app.syncMessage, app.syncNoticeKind, app.copy.apiNotConfigured, StatusNoticeKind.Error)
        return
    }
    // syncBusy is set on the calling thread before launch, so the buttons disable on the next
    // recomposition even before the coroutine starts.
    app.syncBusy.value = true
    app.coroutineScope.launch {
        try {
            // The finally block clears syncBusy whether the action returns, throws or is
            // cancelled.
            action()
        } finally {
            app.syncBusy.value = false
        }
    }
}

/**
 * The failure text is built from the shared syncFailureCount, the same counter that
 * showSyncSuccess clears.
 */
private fun showCloudError(app: AppStateHolders, error: Throwable) = setSyncNotice(
    app.syncMessage,
    app.syncNoticeKind,
    cloudFailureMessage(app.marketHooks, app.copy, app.syncFailureCount, error),
    StatusNoticeKind.Error,
)

private fun showSyncSuccess(app: AppStateHolders, message: String) {
    // The failure count is cleared before the success notice is set, so a later failure message is
    // not built on earlier failures.
    clearCloudFailure(app.syncFailureCount)
    setSyncNotice(app.syncMessage, app.syncNoticeKind, message, StatusNoticeKind.Success)
}

/** The health check's answer, under the system's network state. */
private fun runDiagnostics(app: AppStateHolders) = runCloudAction(app) {
    // checkCloudHealth writes its result into syncMessage. The next line must run after it, or the
    // network line would be overwritten.
    checkCloudHealth(app.syncMessage, app.syncNoticeKind, app.marketHooks, app.copy, app.syncFailureCount, app.syncBusy)
    // The result has two parts: the device's network status on the first line, then the health
    // check's text, joined by one newline.
    app.syncMessage.value = app.context.networkStatusDisplay(app.copy) + "\n" + app.syncMessage.value
}

/** Signs out on this device: the session goes, the local data stays. */
private fun signOut(app: AppStateHolders) {
    // Passing null as the session is what signs out; the same call also receives the conflict
    // deferral and the cloud-lookup flag.
    updateCloudSession(app.context, app.cloudSession, app.conflictDeferral, app.cloudLookupUnresolved, null)
    // Any scheduled automatic retry and its attempt count are cleared along with the session.
    clearAutoSyncRetry(app.autoSyncRetryJob, app.autoSyncRetryAttempt)
    setSyncNotice(app.syncMessage, app.syncNoticeKind, app.copy.cloudDefaultLoggedOut, StatusNoticeKind.Info)
}

/**
 * A pure adapter that forwards each holder from app to signInAndSync under its own name; it adds
 * no logic of its own.
 */
private suspend fun signInWithApp(app: AppStateHolders, email: String, password: String) = signInAndSync(
    trimmedEmail = email,
    password = password,
    copy = app.copy,
    context = app.context,
    cloudLookupUnresolved = app.cloudLookupUnresolved,
    conflictDeferral = app.conflictDeferral,
    firstRunPending = app.firstRunPending,
    firstRunCloudReconcilePending = app.firstRunCloudReconcilePending,
    cloudSession = app.cloudSession,
    syncFailureCount = app.syncFailureCount,
    syncMessage = app.syncMessage,
    syncNoticeKind = app.syncNoticeKind,
    insurancePolicies = app.insurancePolicies,
    motorcycles = app.motorcycles,
    records = app.records,
    fuelRecords = app.fuelRecords,
    mileageRecords = app.mileageRecords,
    ignoredFuelSegments = app.ignoredFuelSegments,
    selectedMotorcycleId = app.selectedMotorcycleId,
    persistMutex = app.persistMutex,
    autoSyncRequests = app.autoSyncRequests,
    localUnreadable = app.localUnreadable,
    appSettings = app.appSettings,
    autoSyncRetryAttempt = app.autoSyncRetryAttempt,
    autoSyncRetryJob = app.autoSyncRetryJob,
    autoSyncQueued = app.autoSyncQueued,
    pendingUploadConflict = app.pendingUploadConflict,
    market = app.marketHooks,
    coroutineScope = app.coroutineScope,
    syncBusy = app.syncBusy,
)

/**
 * Like signInWithApp, this only forwards the holders that deleteCloudAccount takes.
 */
private suspend fun deleteAccountWithApp(app: AppStateHolders) = deleteCloudAccount(
    copy = app.copy,
    cloudSession = app.cloudSession,
    context = app.context,
    conflictDeferral = app.conflictDeferral,
    cloudLookupUnresolved = app.cloudLookupUnresolved,
    syncMessage = app.syncMessage,
    syncNoticeKind = app.syncNoticeKind,
    syncBusy = app.syncBusy,
    autoSyncRetryJob = app.autoSyncRetryJob,
    autoSyncRetryAttempt = app.autoSyncRetryAttempt,
    syncFailureCount = app.syncFailureCount,
    market = app.marketHooks,
)

/**
 * The header's feedback overlay: the content, an optional contact and the diagnostics toggle.
 * Empty content is refused before anything is sent.
 */
@Composable
internal fun FeedbackOverlay(app: AppStateHolders) {
    // Copy is taken once per composition, and every label and message below reads from it.
    val copy = app.copy
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // The diagnostics toggle starts off each time the overlay enters composition.
    var includeDiagnostics by remember { mutableStateOf(false) }
    // Kept as the state object rather than a delegated var, because sendFeedback receives the
    // holder itself.
    val feedbackBusy = remember { mutableStateOf(false) }
    // Closing clears the feedback notice along with the open flag, so a reopened overlay shows no
    // old message.
    val close = {
        app.feedbackOpen.value = false
        app.feedbackMessage.value = ""
        app.feedbackNoticeKind.value = null
    }
    BackHandler(onBack = close)
    Surface(modifier = Modifier.fillMaxSize()) {
        FormOverlayHost(copy = copy, title = copy.feedbackTitle, onClose = close) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                DialogSection(title = copy.feedbackSection, icon = Icons.Rounded.Feedback) {
                    OutlinedTextField(
                        value = content,
                        onValueChange = { content = it },
                        label = { Text(copy.feedbackContentLabel) },
                        placeholder = { Text(copy.feedbackPlaceholder) },
                        minLines = 4,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = contact,
                        onValueChange = { contact = it },
                        label = { Text(copy.contactLabel) },
                        placeholder = { Text(copy.contactPlaceholder) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The whole row is toggleable with Role.Switch. The Switch has a null
                // onCheckedChange, so a tap anywhere on the row toggles the value exactly once.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.toggleable(
                        value = includeDiagnostics,
                        role = Role.Switch,
                        onValueChange = { includeDiagnostics = it },
                    ),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(copy.includeDiagnosticsTitle, style = MaterialTheme.typography.bodyMedium)
                        Text(copy.includeDiagnosticsBody, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(checked = includeDiagnostics, onCheckedChange = null)
                }
                // The notice appears only while a kind is set. Close sets the kind to null, which
                // hides the notice.
                app.feedbackNoticeKind.value?.let { kind -> StatusNoticeText(app.feedbackMessage.value, kind) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = close, modifier = Modifier.weight(1f)) { Text(copy.cancel) }
                    // While sending, the button shows the processing text and is disabled, so one
                    // tap cannot send the feedback twice.
                    StandardButton(
                        text = if (feedbackBusy.value) copy.processing else copy.submit,
                        enabled = !feedbackBusy.value,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            when {
                                // Checks run in order, and neither error sets feedbackBusy or
                                // launches anything. For example, content of only spaces is blank
                                // and shows feedbackEmptyError even when no API is configured.
                                content.isBlank() -> setFeedbackNotice(
                                    app.feedbackMessage, app.feedbackNoticeKind, copy.feedbackEmptyError, StatusNoticeKind.Error,
                                )
                                !ApiConfig.isConfigured() -> setFeedbackNotice(
                                    app.feedbackMessage, app.feedbackNoticeKind, copy.apiNotConfigured, StatusNoticeKind.Error,
                                )
                                else -> {
                                    // feedbackBusy is set before launch, so the button disables
                                    // before the coroutine runs.
                                    feedbackBusy.value = true
                                    // Content and contact are trimmed before sending. The
                                    // diagnostics flag goes as toggled, and the result is reported
                                    // through feedbackMessage and feedbackNoticeKind, which this
                                    // overlay shows.
                                    app.coroutineScope.launch {
                                        sendFeedback(
                                            includeDiagnostics = includeDiagnostics,
                                            context = app.context,
                                            content = content.trim(),
                                            contact = contact.trim(),
                                            insurancePolicies = app.insurancePolicies,
                                            motorcycles = app.motorcycles,
                                            records = app.records,
                                            fuelRecords = app.fuelRecords,
                                            mileageRecords = app.mileageRecords,
                                            ignoredFuelSegments = app.ignoredFuelSegments,
                                            selectedMotorcycleId = app.selectedMotorcycleId,
                                            cloudSession = app.cloudSession,
                                            syncMessage = app.syncMessage,
                                            copy = copy,
                                            feedbackMessage = app.feedbackMessage,
                                            feedbackNoticeKind = app.feedbackNoticeKind,
                                            market = app.marketHooks,
                                            feedbackBusy = feedbackBusy,
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Uploads the live state against expectedVersion (force overwrites whatever the cloud holds). A
 * success stores the new cloud version, marks the uploaded revision synced and ends a deferred
 * conflict; a conflict opens the conflict dialog.
 */
private suspend fun uploadLocalCopy(app: AppStateHolders, expectedVersion: Long, force: Boolean) {
    // Without a session the upload returns with no notice; runCloudAction still clears syncBusy.
    val session = app.cloudSession.value ?: return
    // The local revision and the current state are read together under persistMutex, so no persist
    // guarded by that lock can land between the two reads. Marking this revision synced later then
    // covers exactly the state that was uploaded.
    val (revision, state) = app.persistMutex.withLock {
        MaintenanceStorage.loadCloudRevisionState(app.context).localRevision to app.currentState()
    }
    CloudSyncService.upload(session, state, expectedVersion, force).onSuccess { outcome ->
        when (outcome) {
            is CloudSyncService.UploadOutcome.Success -> {
                // The new cloud version is stored first, so the next manual upload expects it.
                MaintenanceStorage.saveCloudVersion(app.context, outcome.version)
                MaintenanceStorage.markCloudStateSynced(app.context, revision)
                // A deferred conflict ends on a successful upload, and the cleared deferral is
                // persisted.
                persistConflictDeferral(app.context, app.conflictDeferral, app.conflictDeferral.value.clear())
                clearAutoSyncRetry(app.autoSyncRetryJob, app.autoSyncRetryAttempt)
                showSyncSuccess(app, app.copy.t("已同步到云端", "Synced to cloud"))
            }
            is CloudSyncService.UploadOutcome.Conflict ->
                if (app.conflictDeferral.value.shouldPromptConflict(CloudUploadKind.Manual)) {
                    app.pendingUploadConflict.value = outcome.currentVersion
                }
        }
    }.onFailure { showCloudError(app, it) }
}

/**
 * Replaces the local data with the cloud copy and stores its version; the downloaded copy counts
 * as synced and ends a deferred conflict. An empty or unreadable cloud copy changes nothing here.
 */
private suspend fun downloadCloudCopy(app: AppStateHolders) {
    // Without a session nothing is downloaded and no notice is shown.
    val session = app.cloudSession.value ?: return
    val result = CloudSyncService.download(session)
    // getOrNull yields null for a failed result, which sends the flow to the error branch.
    val snapshot = result.getOrNull()
    val copy = app.copy
    when {
        // If the result holds neither a value nor an exception, a bare IllegalStateException is
        // reported instead.
        snapshot == null -> showCloudError(app, result.exceptionOrNull() ?: IllegalStateException())
        // Only a result that shouldPersistDownloadedCloudState accepts replaces local data. The
        // checkNotNull below relies on such a result carrying a state.
        shouldPersistDownloadedCloudState(result) -> {
            applyState(
                targetMotorcycles = app.motorcycles,
                targetRecords = app.records,
                targetFuelRecords = app.fuelRecords,
                targetMileageRecords = app.mileageRecords,
                targetIgnoredFuelSegments = app.ignoredFuelSegments,
                targetInsurancePolicies = app.insurancePolicies,
                context = app.context,
                selectedMotorcycleId = app.selectedMotorcycleId,
                persistMutex = app.persistMutex,
                copy = copy,
                autoSyncRequests = app.autoSyncRequests,
                localUnreadable = app.localUnreadable,
                syncMessage = app.syncMessage,
                syncNoticeKind = app.syncNoticeKind,
                appSettings = app.appSettings,
                autoSyncRetryAttempt = app.autoSyncRetryAttempt,
                autoSyncRetryJob = app.autoSyncRetryJob,
                conflictDeferral = app.conflictDeferral,
                cloudSession = app.cloudSession,
                cloudLookupUnresolved = app.cloudLookupUnresolved,
                autoSyncQueued = app.autoSyncQueued,
                importedState = checkNotNull(snapshot.state),
            )
            // The version is saved after the state is applied, so the stored version matches the
            // local data.
            MaintenanceStorage.saveCloudVersion(app.context, snapshot.version)
            // Marked clean rather than marked synced at a revision, since the whole local state
            // now is the cloud copy.
            MaintenanceStorage.markCloudStateClean(app.context)
            persistConflictDeferral(app.context, app.conflictDeferral, app.conflictDeferral.value.clear())
            // A completed download settles any unresolved cloud lookup, and that flag is persisted
            // as false.
            persistCloudLookupUnresolved(app.context, app.cloudLookupUnresolved, false)
            showSyncSuccess(app, copy.t("已下载云端数据", "Cloud data downloaded"))
        }
        // A cloud copy that could not be parsed leaves local data untouched and shows the
        // unreadable message as an error.
        snapshot.parseFailed -> setSyncNotice(
            app.syncMessage, app.syncNoticeKind,
            cloudCopyUnreadableMessage(copy),
            StatusNoticeKind.Error,
        )
        else -> setSyncNotice(
            app.syncMessage, app.syncNoticeKind,
            copy.t("云端还没有数据，本机数据未改动。", "The cloud has no data yet. Local data was not changed."),
            StatusNoticeKind.Info,
        )
    }
}

/**
 * The cloud holds a newer version than this device last saw while both changed: download the
 * cloud copy first, overwrite it with this device's data, or cancel, which defers the conflict
 * and pauses automatic uploads until one of the other two runs.
 */
@Composable
internal fun UploadConflictOverlay(app: AppStateHolders) {
    val copy = app.copy
    // The fallback of zero applies only if the dialog is composed with no pending conflict.
    val remoteVersion = app.pendingUploadConflict.value ?: 0L
    // Each choice clears pendingUploadConflict and the overlay first. Otherwise the effect in
    // CloudSyncEffects would reopen this dialog at once.
    fun choose(action: CloudConflictDialogAction) {
        app.pendingUploadConflict.value = null
        app.overlay.value = null
        when (action) {
            // Downloading first discards local changes in favour of the cloud copy.
            CloudConflictDialogAction.DownloadFirst -> runCloudAction(app) { downloadCloudCopy(app) }
            // The forced upload expects the version the conflict reported. Example: the cloud
            // answered with version 7, so the upload is sent with 7 and force on.
            CloudConflictDialogAction.OverwriteCloud -> runCloudAction(app) { uploadLocalCopy(app, remoteVersion, force = true) }
            CloudConflictDialogAction.Cancel -> {
                // Cancel, including dismissing the dialog, records the remote version in the
                // persisted deferral and sets an Info notice; no request is made.
                persistConflictDeferral(app.context, app.conflictDeferral, app.conflictDeferral.value.defer(remoteVersion))
                setSyncNotice(app.syncMessage, app.syncNoticeKind, deferredConflictNotice(copy), StatusNoticeKind.Info)
            }
        }
    }
    AlertDialog(
        onDismissRequest = { choose(CloudConflictDialogAction.Cancel) },
        title = { Text(copy.t("云端数据有更新", "The cloud has newer data")) },
        text = {
            Text(copy.t(
                "本机和云端都有改动，请选择保留哪一份。",
                "This device and the cloud both changed. Choose which to keep.",
            ))
        },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Buttons follow the order of cloudConflictDialogActions. Actions marked as danger
                // are drawn in the error colour, and the others use the default colour.
                cloudConflictDialogActions().forEach { action ->
                    TextButton(onClick = { choose(action) }) {
                        Text(
                            when (action) {
                                CloudConflictDialogAction.DownloadFirst -> copy.t("先下载云端", "Download cloud first")
                                CloudConflictDialogAction.OverwriteCloud -> copy.t("覆盖云端", "Overwrite cloud")
                                CloudConflictDialogAction.Cancel -> copy.cancel
                            },
                            color = if (cloudConflictActionIsDanger(action)) MaterialTheme.colorScheme.error else Color.Unspecified,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The cloud side effects of the root, for every start: the cloud startup once consent is given and
 * local data is loaded, the auto-sync loop, the busy timeout of the header's sync pill, and the
 * conflict dialog whenever an upload meets a newer cloud version.
 */
@Composable
internal fun CloudSyncEffects(app: AppStateHolders) {
    // Runs once, when consent and loaded local data are both composed: two runs would both refresh
    // the stored session, and the second refresh would send a token the first had already spent.
    val startupReady = app.privacyConsentAccepted.value && app.localHydrated.value
    // Keyed on startupReady, so the effect restarts whenever that value flips. The
    // cloudSessionReady guard, a holder handed to the startup, skips any restart after the session
    // is ready.
    LaunchedEffect(startupReady) {
        if (!startupReady || app.cloudSessionReady.value) return@LaunchedEffect
        runCloudSyncStartup(
            context = app.context,
            copy = app.copy,
            autoSyncRequests = app.autoSyncRequests,
            privacyConsentAccepted = app.privacyConsentAccepted,
            localHydrated = app.localHydrated,
            firstRunPending = app.firstRunPending,
            firstRunCloudReconcilePending = app.firstRunCloudReconcilePending,
            cloudSession = app.cloudSession,
            syncMessage = app.syncMessage,
            syncNoticeKind = app.syncNoticeKind,
            conflictDeferral = app.conflictDeferral,
            cloudLookupUnresolved = app.cloudLookupUnresolved,
            syncFailureCount = app.syncFailureCount,
            insurancePolicies = app.insurancePolicies,
            motorcycles = app.motorcycles,
            records = app.records,
            fuelRecords = app.fuelRecords,
            mileageRecords = app.mileageRecords,
            ignoredFuelSegments = app.ignoredFuelSegments,
            selectedMotorcycleId = app.selectedMotorcycleId,
            syncBusy = app.syncBusy,
            persistMutex = app.persistMutex,
            localUnreadable = app.localUnreadable,
            appSettings = app.appSettings,
            autoSyncRetryAttempt = app.autoSyncRetryAttempt,
            autoSyncRetryJob = app.autoSyncRetryJob,
            autoSyncQueued = app.autoSyncQueued,
            pendingUploadConflict = app.pendingUploadConflict,
            market = app.marketHooks,
            coroutineScope = app.coroutineScope,
            cloudSessionReady = app.cloudSessionReady,
        )
    }
    // Keyed on Unit, so the loop starts once when CloudSyncEffects enters composition and runs in
    // this effect's own scope, which ends when the composable leaves.
    LaunchedEffect(Unit) {
        autoSyncLoop(
            scope = this,
            autoSyncRequests = app.autoSyncRequests,
            cloudSyncJob = app.cloudSyncJob,
            context = app.context,
            copy = app.copy,
            cloudSyncGeneration = app.cloudSyncGeneration,
            cloudLookupUnresolved = app.cloudLookupUnresolved,
            autoSyncQueued = app.autoSyncQueued,
            conflictDeferral = app.conflictDeferral,
            cloudSession = app.cloudSession,
            pendingUploadConflict = app.pendingUploadConflict,
            localUnreadable = app.localUnreadable,
            syncBusy = app.syncBusy,
            coroutineScope = app.coroutineScope,
            autoSyncRetryJob = app.autoSyncRetryJob,
            syncMessage = app.syncMessage,
            syncNoticeKind = app.syncNoticeKind,
            autoSyncRetryAttempt = app.autoSyncRetryAttempt,
            insurancePolicies = app.insurancePolicies,
            motorcycles = app.motorcycles,
            records = app.records,
            fuelRecords = app.fuelRecords,
            mileageRecords = app.mileageRecords,
            ignoredFuelSegments = app.ignoredFuelSegments,
            selectedMotorcycleId = app.selectedMotorcycleId,
            syncFailureCount = app.syncFailureCount,
            cloudSyncFailureDismissed = app.cloudSyncFailureDismissed,
            hooks = app.marketHooks,
            mutex = app.persistMutex,
            appSettings = app.appSettings,
        )
    }
    // The timeout watch covers both a manual request and a queued automatic sync. The effect
    // restarts with each change of inFlight, so each start or end of sync begins a fresh watch.
    val inFlight = app.syncBusy.value || app.autoSyncQueued.value
    LaunchedEffect(inFlight) {
        watchCloudSyncTimeout(
            cloudSyncInFlight = inFlight,
            cloudSyncFailureDismissed = app.cloudSyncFailureDismissed,
            syncBusy = app.syncBusy,
            autoSyncQueued = app.autoSyncQueued,
            copy = app.copy,
            cloudSyncGeneration = app.cloudSyncGeneration,
            cloudSyncJob = app.cloudSyncJob,
            syncMessage = app.syncMessage,
            syncNoticeKind = app.syncNoticeKind,
            cloudLookupUnresolved = app.cloudLookupUnresolved,
            conflictDeferral = app.conflictDeferral,
            cloudSession = app.cloudSession,
            pendingUploadConflict = app.pendingUploadConflict,
            localUnreadable = app.localUnreadable,
            autoSyncRetryAttempt = app.autoSyncRetryAttempt,
            coroutineScope = app.coroutineScope,
            autoSyncRetryJob = app.autoSyncRetryJob,
            autoSyncRequests = app.autoSyncRequests,
        )
    }
    // The dialog waits for an open form to close; the sync overlay, where uploads start, gives way.
    LaunchedEffect(app.pendingUploadConflict.value, app.overlay.value) {
        // A null overlay counts as the sync overlay. Example: with a conflict pending and no
        // overlay, or the sync overlay open, the dialog opens now. With another form open it waits
        // until that overlay changes, which restarts this effect.
        if (app.pendingUploadConflict.value != null && (app.overlay.value ?: OverlayContent.CloudSync) == OverlayContent.CloudSync) {
            app.overlay.value = OverlayContent.UploadConflict
        }
    }
}

/**
 * The failed header pill's retry: an upload of the unsynced changes, or, while the cloud lookup is
 * unresolved or nothing waits for upload, the reconcile that a sign-in runs.
 */
internal fun retryCloudSync(app: AppStateHolders) {
    // The scheduled retry is cleared first, so it cannot fire alongside this manual retry.
    clearAutoSyncRetry(app.autoSyncRetryJob, app.autoSyncRetryAttempt)
    // With the lookup resolved and local changes unsynced, the retry is an ordinary automatic
    // upload. autoSyncQueued is set before the non-suspending trySend, so the busy pill and the
    // timeout watch see the queued sync at once.
    if (!app.cloudLookupUnresolved.value && MaintenanceStorage.isCloudStateDirty(app.context)) {
        app.autoSyncQueued.value = true
        app.autoSyncRequests.trySend(Unit)
        return
    }
    // Otherwise the full post-sign-in reconcile runs under runCloudAction, using the header's
    // success description as its success message.
    runCloudAction(app) {
        reconcileCloudAfterAuthentication(
            context = app.context,
            copy = app.copy,
            cloudSession = app.cloudSession,
            conflictDeferral = app.conflictDeferral,
            cloudLookupUnresolved = app.cloudLookupUnresolved,
            syncMessage = app.syncMessage,
            syncNoticeKind = app.syncNoticeKind,
            insurancePolicies = app.insurancePolicies,
            motorcycles = app.motorcycles,
            records = app.records,
            fuelRecords = app.fuelRecords,
            mileageRecords = app.mileageRecords,
            ignoredFuelSegments = app.ignoredFuelSegments,
            selectedMotorcycleId = app.selectedMotorcycleId,
            syncFailureCount = app.syncFailureCount,
            persistMutex = app.persistMutex,
            autoSyncRequests = app.autoSyncRequests,
            localUnreadable = app.localUnreadable,
            appSettings = app.appSettings,
            autoSyncRetryAttempt = app.autoSyncRetryAttempt,
            autoSyncRetryJob = app.autoSyncRetryJob,
            autoSyncQueued = app.autoSyncQueued,
            pendingUploadConflict = app.pendingUploadConflict,
            market = app.marketHooks,
            coroutineScope = app.coroutineScope,
            successMessage = app.copy.headerCloudSyncContentDescription(HeaderCloudSyncVisual.Success),
        )
    }
}
