/*
 * Enumerates the eight kinds of content an overlay can hold.
 */
package ren.ahren.motomaintenance

enum class OverlayContent {
    Settings,
    CloudSync,
    AddMotorcycle,
    DeleteConfirm,
    UploadConflict,
    Entry,
    MaintenanceTemplate,
    Insurance,
}
