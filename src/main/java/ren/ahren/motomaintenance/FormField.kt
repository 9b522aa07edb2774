package ren.ahren.motomaintenance

/**
 * A focusable field of a form.
 */
internal enum class FormField {
    /**
     * Record fields and account fields share this one set.
     */
    ItemName, Mileage, Interval, Volume, TotalPrice, FuelGrade, Email, Password, ConfirmPassword
}
