/*
 * Lists the three actions a maintenance template item can carry.
 */
package ren.ahren.motomaintenance

enum class MaintenanceTemplateAction {
    Replace,
    Service,
    Inspect,
}
