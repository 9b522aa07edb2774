package ren.ahren.motomaintenance

internal enum class InsuranceReminderNotice {
    DeleteStale,
    RenewSoon,
    ExpiredRenew,
}
