/*
 * Identifies the year, month and day columns of a date picker.
 */
package ren.ahren.motomaintenance

enum class DatePickerColumn { YEAR, MONTH, DAY }
