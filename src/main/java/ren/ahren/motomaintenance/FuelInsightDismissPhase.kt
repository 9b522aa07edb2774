/*
 * Names the stages of dismissing a fuel insight, from Idle to Settled.
 */
package ren.ahren.motomaintenance

enum class FuelInsightDismissPhase {
    Idle,
    Acknowledge,
    Exit,
    Collapse,
    Settled,
}
