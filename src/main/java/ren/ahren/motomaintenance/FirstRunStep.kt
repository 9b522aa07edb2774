/*
 * Lists the first-run states in declared order, from None to AddMotorcycle.
 */
package ren.ahren.motomaintenance

enum class FirstRunStep {
    None,
    Auth,
    WaitForCloud,
    AddMotorcycle
}
