/*
 * Four supported currency units, named by their ISO 4217 codes.
 */
package ren.ahren.motomaintenance

enum class CurrencyUnit {
    CNY,
    USD,
    EUR,
    GBP
}
