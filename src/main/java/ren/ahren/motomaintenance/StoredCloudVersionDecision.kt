/*
 * Enumerates three possible decisions about a stored cloud version.
 */
package ren.ahren.motomaintenance

enum class StoredCloudVersionDecision {
    KeepPrevious,
    WriteSnapshot,
    WriteCreateExpected
}
