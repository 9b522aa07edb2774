package ren.ahren.motomaintenance

// Placeholders for the two deletions that DeleteConfirmOverlay hands on: deleteBike is written
// with the garage (GarageOverlays.kt) and deleteProject with the maintenance page
// (MaintenancePage.kt). They are replaced at merge, when this file is deleted.

/** Placeholder, replaced at merge by the garage's deleteBike. */
internal fun deleteBike(app: AppStateHolders, motorcycle: Motorcycle) = Unit
