/*
 * Models the insurance editor's list, create and edit states; only Edit carries a policy id.
 */
package ren.ahren.motomaintenance

sealed class InsuranceEditorScreen {
    data object List : InsuranceEditorScreen()
    data object Create : InsuranceEditorScreen()
    data class Edit(val policyId: String) : InsuranceEditorScreen()
}
