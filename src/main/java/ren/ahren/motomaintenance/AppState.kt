/*
 * Immutable snapshot of the app's data: motorcycles, maintenance, fuel, mileage and insurance
 * lists plus the selected motorcycle id, with the last three lists defaulting to empty.
 */
package ren.ahren.motomaintenance

data class AppState(
    val motorcycles: List<Motorcycle>,
    val records: List<MaintenanceRecord>,
    val fuelRecords: List<FuelRecord>,
    val selectedMotorcycleId: String,
    // 里程历史记录
    val mileageRecords: List<MileageRecord> = emptyList(),
    // 被标记为特殊不计算的分段
    val ignoredFuelSegments: List<IgnoredFuelSegment> = emptyList(),
    // 保险单与理赔历史
    val insurancePolicies: List<InsurancePolicy> = emptyList()
)
