/*
 * Names the three kinds of action a speed-dial item can carry.
 */
package ren.ahren.motomaintenance

enum class HomeSpeedDialAction {
    Mileage,
    Fuel,
    Maintenance
}
