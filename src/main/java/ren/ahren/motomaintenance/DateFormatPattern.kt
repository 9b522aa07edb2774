/*
 * Three date orders, each giving a format pattern, e.g. DMY yields dd/MM/yyyy.
 */
package ren.ahren.motomaintenance

enum class DateFormatPattern {
    YMD,
    MDY,
    DMY;

    val pattern: String
        get() = when (this) {
            YMD -> "yyyy-MM-dd"
            MDY -> "MM/dd/yyyy"
            DMY -> "dd/MM/yyyy"
        }
}
