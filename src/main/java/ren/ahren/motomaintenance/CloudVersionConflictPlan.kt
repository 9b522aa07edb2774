/*
 * Three ways a cloud version conflict can end: silent download, same content, or a dialog prompt.
 */
package ren.ahren.motomaintenance

internal enum class CloudVersionConflictPlan {
    SilentDownload,
    SameContent,
    PromptDialog,
}
