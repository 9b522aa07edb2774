package ren.ahren.motomaintenance

/** Home insurance row: the policy to show, if any, plus flags for the card. */
data class HomeInsurancePresentation(
    val policy: InsurancePolicy?,
    val hasAnotherPolicy: Boolean,
    val deleteStaleOnCard: Boolean,
)
