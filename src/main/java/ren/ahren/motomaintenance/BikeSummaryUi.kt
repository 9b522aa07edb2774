/*
 * Shows the settings section that exports the selected bike's summary, using three pieces of local
 * state: a message line, a warning flag and the built text. Pressing export either opens a
 * one-time share warning or builds the summary at once. Confirming the warning first records the
 * acknowledgement and then builds. A built summary opens a dialog whose Share and Copy buttons
 * close it and report any failure code through the same message line.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.TimeZone
import ren.ahren.motomaintenance.core.R

/**
 * The settings sheet's section for the selected bike: its summary, built in the settings' units and
 * date format, is shared through the system or copied. The first export warns once what it holds.
 */
@Composable
internal fun BikeSummarySection(app: AppStateHolders) {
    val copy = app.copy
    val context = app.context
    var message by remember { mutableStateOf("") }
    var warning by remember { mutableStateOf(false) }
    var summary by remember { mutableStateOf<String?>(null) }
    // failed turns a failure code, or an exception's possibly null message, into the line shown
    // under the button. It is shared by build, share and copy.
    val failed = { code: String? -> message = bikeSummaryFailureMessage(copy, bikeSummaryFailureDetail(copy, code)) }
    // build reads the live lists and settings at the moment of the click, so the summary matches
    // the data as it is then.
    val build = {
        val bike = app.selectedMotorcycle
        if (bike == null) {
            message = copy.bikeSummaryNoBikeMessage()
        } else {
            // now and timeZone are read once so that the export time and today's epoch day, which
            // decides each policy's status, agree.
            val now = System.currentTimeMillis()
            val timeZone = TimeZone.getDefault()
            // Any exception thrown while building ends in failed, and no summary dialog opens.
            runCatching {
                buildBikeSummaryText(
                    BikeSummarySource(
                        bike = bike,
                        records = app.records.toList(),
                        policies = app.insurancePolicies.toList(),
                        settings = app.appSettings.value,
                        copy = copy,
                        appName = context.getString(R.string.app_name),
                        exportedAtMillis = now,
                        timeZone = timeZone,
                        todayEpochDay = localEpochDay(now, timeZone),
                    ),
                )
            }.onSuccess { summary = it }.onFailure { failed(it.message) }
        }
    }
    DialogSection(title = copy.bikeSummarySectionTitle(), icon = Icons.Rounded.TwoWheeler) {
        Text(copy.bikeSummarySectionHint(), style = MaterialTheme.typography.bodySmall)
        StandardButton(
            text = copy.bikeSummaryExportAction(),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                message = ""
                if (app.selectedMotorcycle != null && shouldPromptBikeSummaryShare(bikeSummaryShareAcknowledged(context))) {
                    warning = true
                } else {
                    build()
                }
            },
        )
        // The line stays empty until a failure, a successful copy or the no-bike case sets it, and
        // each export press clears it first.
        if (message.isNotEmpty()) Text(message, style = MaterialTheme.typography.bodyMedium)
    }
    if (warning) {
        AlertDialog(
            onDismissRequest = { warning = false },
            title = { Text(copy.bikeSummaryExportAction()) },
            text = { Text(copy.bikeSummaryShareWarning()) },
            confirmButton = {
                TextButton(onClick = {
                    warning = false
                    acknowledgeBikeSummaryShare(context)
                    build()
                }) { Text(copy.acknowledge) }
            },
            dismissButton = { TextButton(onClick = { warning = false }) { Text(copy.cancel) } },
        )
    }
    // The dialog shows while summary is non-null. Both buttons set it back to null before sharing
    // or copying, so it closes whatever the outcome.
    summary?.let { text ->
        AlertDialog(
            onDismissRequest = { summary = null },
            title = { Text(copy.bikeSummaryTitle()) },
            text = { Text(text, modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) },
            confirmButton = {
                TextButton(onClick = {
                    summary = null
                    // Closing the chooser without a target is no failure; only a missing share sheet is.
                    shareBikeSummaryText(context, text, copy.bikeSummaryTitle())?.let(failed)
                }) { Text(copy.t("分享", "Share")) }
            },
            dismissButton = {
                TextButton(onClick = {
                    summary = null
                    val code = copyBikeSummaryText(context, text, copy.bikeSummaryClipboardLabel())
                    if (code == null) message = copy.bikeSummaryCopiedMessage() else failed(code)
                }) { Text(copy.t("复制", "Copy")) }
            },
        )
    }
}
