/*
 * Classifies a status notice as success, error or informational.
 */
package ren.ahren.motomaintenance

enum class StatusNoticeKind {
    Success,
    Error,
    Info
}
