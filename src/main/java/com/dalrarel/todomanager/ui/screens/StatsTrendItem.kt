/*
 * Builds the completion-trend section: a segmented control stores the chosen day range (7, 14 or
 * 30) in trendDays, and a panel draws trend as pairs of bars with sparse labels underneath. trend
 * is drawn exactly as it is passed in, and nothing here filters it by trendDays. Each Triple is
 * read as a label, a first value for the lighter bar and a second value for the solid bar.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.components.Segmented
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.theme.alphaBg
import kotlin.math.max

@Composable
internal fun LazyItemScope.StatsTrendItem(
    trendDays: MutableState<Int>,
    trend: List<Triple<String, Int, Int>>,
    c: TodoColors,
) {
    Spacer(Modifier.height(2.dp))
    SectionTitle("完成趋势")

    Spacer(Modifier.height(8.dp))
    // Each option pairs a day count with its label. Segmented is given the current count as value,
    // and a selection goes back through onChange.
    Segmented(
        options = listOf(7 to "近 7 天", 14 to "近 14 天", 30 to "近 30 天"),
        value = trendDays.value,
        onChange = remember<(Int) -> Unit> { { trendDays.value = it } }
    )

    Spacer(Modifier.height(8.dp))
    Panel(modifier = Modifier.fillMaxWidth()) {
        TrendPanelContent(trend, c)
    }
}

@Composable
private fun ColumnScope.TrendPanelContent(
    trend: List<Triple<String, Int, Int>>,
    c: TodoColors
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // bar chart: scale bars to the largest value
        // The floor of 1 avoids dividing by zero when trend is empty or every count is 0; all bars
        // are then 0dp tall.
        val maxVal = (trend.maxOfOrNull { max(it.second, it.third) } ?: 1).coerceAtLeast(1)
        val barHeight = 140.dp
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
            for (p in trend) {
                // Bar heights are proportional to maxVal. With maxVal 10 and second 5, h1 is 140 ×
                // 0.5 = 70dp, and the largest value in the series fills the full 140dp.
                val h1 = (barHeight.value * (p.second.toFloat() / maxVal)).dp
                val h2 = (barHeight.value * (p.third.toFloat() / maxVal)).dp
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    // The lighter translucent accent bar shows the second value, and the solid
                    // accent bar next to it shows the third.
                    Box(Modifier.size(width = 5.dp, height = h1).background(c.accent.alphaBg(0.35f), RoundedCornerShape(2.dp)))
                    Box(Modifier.size(width = 5.dp, height = h2).background(c.accent, RoundedCornerShape(2.dp)))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows about six labels. For 30 entries, step is 5, so indices 0, 5, …, 25 get
            // labels. For 7 entries, step is 1 and every entry is labelled.
            val step = max(1, trend.size / 6)
            for ((i, p) in trend.withIndex()) {
                // Labels sit in their own row with 8dp spacing, so they are not tied to the
                // position of any bar.
                if (i % step == 0) Text(p.first, fontSize = 10.sp, color = c.textMuted)
            }
        }
    }
}
