/*
 * Names four insurance form errors, one for each field or check that can fail.
 */
package ren.ahren.motomaintenance

enum class InsuranceFormError {
    Amount,
    DateOrder,
    Insurer,
    PolicyNumber
}
