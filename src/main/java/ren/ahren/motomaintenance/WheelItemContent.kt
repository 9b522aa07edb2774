/*
 * Draws one numeric row of a scrolling wheel picker. Its colour, weight and text style come from
 * the row's distance to the selected index, which is read from shared State.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

internal class WheelItemContent(
    private val items: List<Any>,
    private val suffix: String,
    private val itemHeight: Dp,
    private val selectedIndex: State<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Non-numeric items throw ClassCastException; fractional values truncate toward zero, e.g.
        // 2.9 shows as 2.
        val value = (items[index] as Number).toInt()
        // Reading selectedIndex.value here makes the row recompose whenever the selection moves.
        val selected = index == selectedIndex.value
        val distance = kotlin.math.abs(index - selectedIndex.value)
        // Each row gets the fixed itemHeight, and wrapContentHeight centers the text vertically
        // inside it.
        Text(
            text = "$value$suffix",
            modifier = Modifier
                .height(itemHeight)
                .fillMaxWidth()
                .wrapContentHeight(Alignment.CenterVertically),
            color = if (selected) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // Rows next to the selection fade to 0.78 alpha and farther rows to 0.52; with
                // selection 5, index 6 gets 0.78 and index 8 gets 0.52.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (distance == 1) 0.78f else 0.52f)
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = if (selected) {
                MaterialTheme.typography.titleMedium
            } else {
                MaterialTheme.typography.bodyMedium
            }
        )
    }
}
