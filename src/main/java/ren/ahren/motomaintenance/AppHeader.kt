package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Issue 4 writes the header. Until it lands, issue 9 needs only its sync and feedback actions, in
 * the same form (icon buttons described by syncAction and feedbackAction); issue 4's header
 * replaces this one whole.
 */
@Composable
internal fun AppHeader(app: AppStateHolders) {
    Row(modifier = Modifier.fillMaxWidth().statusBarsPadding(), horizontalArrangement = Arrangement.End) {
        IconButton(onClick = { app.overlay.value = OverlayContent.CloudSync }) {
            Icon(Icons.Rounded.CloudSync, contentDescription = app.copy.syncAction)
        }
        IconButton(onClick = { app.feedbackOpen.value = true }) {
            Icon(Icons.Rounded.Feedback, contentDescription = app.copy.feedbackAction)
        }
    }
}
