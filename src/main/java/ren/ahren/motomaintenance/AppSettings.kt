/*
 * Bundles user preferences into one immutable value, where date format and theme have defaults and
 * resolvedLanguage turns SYSTEM into a concrete language from the JVM default locale.
 */
package ren.ahren.motomaintenance

import java.util.Locale

data class AppSettings(
    val language: AppLanguage,
    val region: AppRegion,
    val currency: CurrencyUnit,
    val distanceUnit: DistanceUnit,
    val volumeUnit: VolumeUnit,
    val fuelEconomyUnit: FuelEconomyUnit,
    val maintenanceRemindersEnabled: Boolean,
    val reminderAdvanceKm: Int,
    val reminderAdvanceDays: Int,
    // 日期格式设置
    val dateFormat: DateFormatPattern = DateFormatPattern.YMD,
    // 主题设置
    val theme: ThemePreference = ThemePreference.SYSTEM
) {
    fun resolvedLanguage(): AppLanguage {
        return when (language) {
            AppLanguage.SYSTEM -> {
                // The locale language is a bare code, so zh_CN and zh_TW both give zh and map to
                // Chinese, while any other code, such as fr, maps to English.
                val systemLang = Locale.getDefault().language.lowercase()
                when {
                    systemLang.startsWith("zh") -> AppLanguage.CHINESE
                    else -> AppLanguage.ENGLISH
                }
            }
            AppLanguage.CHINESE -> AppLanguage.CHINESE
            AppLanguage.ENGLISH -> AppLanguage.ENGLISH
        }
    }

    /**
     * Returns a changed copy and leaves the receiver as it was.
     */
    fun withRegion(region: AppRegion): AppSettings {
        return copy(region = region)
    }
}
