/*
 * Shows an entry's date as a button that opens a dialog of year, month and day wheels, ordered as
 * datePickerColumns gives for the settings' date format. The dialog keeps one index state per
 * wheel, which the wheels write on tap. The day list is rebuilt from the picked year and month,
 * and confirm turns the three indexes into milliseconds.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Calendar

private val WHEEL_ITEM_HEIGHT = 40.dp
/**
 * Years before the current one that the year wheel reaches; an older start date extends the wheel
 * back to its own year.
 */
private const val WHEEL_YEARS_BACK = 20

/** The entry's date as a button; it opens a wheel picker in the settings' date order. */
@Composable
internal fun EntryDateField(copy: AppCopy, settings: AppSettings, dateMillis: Long, onDateChange: (Long) -> Unit) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }) {
        Text("${copy.t("日期", "Date")}  ${formatDate(dateMillis, settings)}")
    }
    if (open) {
        DateWheelDialog(copy, settings, dateMillis, onDismiss = { open = false }) {
            open = false
            onDateChange(it)
        }
    }
}

/** Year, month and day wheels ([datePickerColumns]); a tapped row is the choice. */
@Composable
private fun DateWheelDialog(
    copy: AppCopy,
    settings: AppSettings,
    dateMillis: Long,
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit,
) {
    // Remembered once, so the wheels keep starting from the opening date even if dateMillis
    // changes while the dialog is open.
    val start = remember { Calendar.getInstance().apply { timeInMillis = dateMillis } }
    val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    val years = (minOf(thisYear - WHEEL_YEARS_BACK, start.get(Calendar.YEAR))..thisYear).toList()
    // Holds an index into years, not a year. A start year after this year is not in the list, so
    // indexOf gives -1 and the wheel falls back to index 0, the oldest year.
    val year = remember { mutableIntStateOf(years.indexOf(start.get(Calendar.YEAR)).coerceAtLeast(0)) }
    // Calendar months count from 0, which matches the month wheel's index into 1..12.
    val month = remember { mutableIntStateOf(start.get(Calendar.MONTH)) }
    val day = remember { mutableIntStateOf(start.get(Calendar.DAY_OF_MONTH) - 1) }
    // Rebuilt on each recomposition from the picked year and month; daysInMonth takes a 1-based
    // month, hence the +1.
    val days = (1..daysInMonth(years[year.intValue], month.intValue + 1)).toList()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val picked = Calendar.getInstance().apply {
                    // Starting from dateMillis keeps the time of day. The day index is capped at
                    // the picked month's last day: index 30 (the 31st) in a 30-day month becomes
                    // 29, so the 30th is saved.
                    timeInMillis = dateMillis
                    set(years[year.intValue], month.intValue, day.intValue.coerceAtMost(days.lastIndex) + 1)
                }
                onConfirm(picked.timeInMillis)
            }) { Text(copy.done) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(copy.cancel) } },
        text = {
            Row {
                datePickerColumns(settings.dateFormat).forEach { column ->
                    val (items, selected) = when (column) {
                        DatePickerColumn.YEAR -> years to year
                        DatePickerColumn.MONTH -> (1..12).toList() to month
                        DatePickerColumn.DAY -> days to day
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(column.header(copy), style = MaterialTheme.typography.labelMedium)
                        DateWheel(items, column.suffix(copy), selected)
                    }
                }
            }
        },
    )
}

@Composable
private fun DateWheel(items: List<Int>, suffix: String, selected: MutableIntState) {
    // Scrolls so the selected row sits in the middle of the three visible rows: selected index 5
    // shows rows 4, 5 and 6. Index 0 stays at the top.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = (selected.intValue - 1).coerceAtLeast(0))
    val content = WheelItemContent(items, suffix, WHEEL_ITEM_HEIGHT, selected)
    LazyColumn(state = state, modifier = Modifier.height(WHEEL_ITEM_HEIGHT * 3)) {
        items(items.size, key = WheelItemKey({ _, value -> value }, items), contentType = WheelItemContentType(items)) { index ->
            val itemScope = this
            // The tap writes into the dialog's state, so a new year or month rebuilds the day list
            // at once.
            Column(modifier = Modifier.clickable { selected.intValue = index }) { content(itemScope, index) }
        }
    }
}
