package ren.ahren.motomaintenance

/**
 * The choices of the cloud version conflict dialog. Only OverwriteCloud is a danger action.
 */
internal enum class CloudConflictDialogAction {
    DownloadFirst,
    OverwriteCloud,
    Cancel,
}
