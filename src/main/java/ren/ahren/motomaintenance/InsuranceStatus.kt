package ren.ahren.motomaintenance

internal enum class InsuranceStatus {
    Active,
    Renewable,
    Expired,
    Upcoming,
}
