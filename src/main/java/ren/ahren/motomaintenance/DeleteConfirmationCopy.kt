/*
 * Holds the title and message strings for a delete confirmation.
 */
package ren.ahren.motomaintenance

data class DeleteConfirmationCopy(
    val title: String,
    val message: String
)
