/*
 * Names the three kinds of insurance reminder notice.
 */
package ren.ahren.motomaintenance

enum class InsuranceReminderNotice {
    DeleteStale,
    RenewSoon,
    ExpiredRenew,
}
