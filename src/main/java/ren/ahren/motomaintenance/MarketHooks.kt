package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/**
 * Market-specific copy and optional UI hooks used by shared screens.
 * The UI hooks are null when a market does not provide them.
 */
internal class MarketHooks(
    val privacyIntroBody: (AppCopy) -> String,
    val legalSections: (LegalDocument, AppCopy) -> List<Pair<String, String>>,
    val cloudErrorMessage: (Throwable, AppCopy, diagnostic: Boolean) -> String,
    val filingSection: (@Composable (AppCopy) -> Unit)? = null,
    val fuelOcrAssist: (@Composable (
        session: CloudSession,
        copy: AppCopy,
        onMessage: (String) -> Unit,
    ) -> FuelOcrAssist)? = null,
    val securityCheckDialog: (@Composable (
        copy: AppCopy,
        onDismiss: () -> Unit,
        onCompleted: (String) -> Unit,
    ) -> Unit)? = null,
)
