package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Issue 4: to be written. Issue 11 put the settings entry here, and the legal action until issue 4's header. */
@Composable
internal fun AppHeader(app: AppStateHolders) {
    Row(modifier = Modifier.fillMaxWidth().statusBarsPadding(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = { app.legalOpen.value = true }) { Text(app.copy.legalAction) }
        SettingsHeaderAction(app)
    }
}
