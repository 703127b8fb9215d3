/*
 * Builds the repeat-settings part of the task editor as a composable lambda that reads and writes
 * a shared TaskDraft held in a MutableState. Every control writes back by replacing draft.value
 * with a copy, and the lambda reads draft.value, so each edit redraws the section with the new
 * values. An empty frequency shows only the selector. "weekly" adds weekday toggles and "monthly"
 * adds a 1–31 day grid. Any non-empty frequency also shows the interval, an end date and a live
 * preview that builds a RepeatRule from the draft and passes it to Recurrence for a description
 * and stats.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.RepeatRule
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.domain.REPEAT_FREQS
import com.dalrarel.todomanager.domain.REPEAT_UNITS
import com.dalrarel.todomanager.domain.WEEKDAY_LABELS
import com.dalrarel.todomanager.ui.components.FieldLabel
import com.dalrarel.todomanager.ui.components.Segmented
import com.dalrarel.todomanager.ui.components.DateField
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.theme.alphaBg

/**
 * The returned lambda holds on to draft, c and existing and reads draft.value each time it runs.
 * existing is null for a task not yet saved. When it is present, it supplies the saved anchor, the
 * done dates and the base entity for the preview.
 */
internal fun repeatSection(
    draft: MutableState<TaskDraft>,
    c: TodoColors,
    existing: TaskEntity?,
): @Composable () -> Unit = {
    Segmented(
        options = REPEAT_FREQS,
        value = draft.value.repeatFreq,
        onChange = { freq -> draft.value = draft.value.copy(repeatFreq = freq) },
    )

    if (draft.value.repeatFreq.isNotEmpty()) {
        // Everything below shows only for a non-empty repeatFreq; switching back to empty hides
        // these controls but leaves their draft fields as they were.
        Spacer(Modifier.height(14.dp))

        // 间隔
        FieldLabel("每隔")
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The stepper's value is stored in repeatInterval as given, with no clamping in this
            // function.
            Stepper(
                value = draft.value.repeatInterval,
                onChange = { v -> draft.value = draft.value.copy(repeatInterval = v) },
            )
            Spacer(Modifier.width(8.dp))
            // A frequency with no entry in REPEAT_UNITS shows an empty unit label.
            Text(
                REPEAT_UNITS[draft.value.repeatFreq] ?: "",
                color = c.textSecondary, fontSize = 12.5.sp,
            )
        }

        // Weekday toggles, weekly only
        if (draft.value.repeatFreq == "weekly") {
            Spacer(Modifier.height(14.dp))
            FieldLabel("星期")
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The index i, not the label, is stored in repeatWeekdays, so the order of
                // WEEKDAY_LABELS sets which number each weekday has in saved rules.
                for ((i, label) in WEEKDAY_LABELS.withIndex()) {
                    val active = i in draft.value.repeatWeekdays
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(Radius.sm))
                            .background(
                                if (active) c.accent.alphaBg(0.16f) else c.bgElevated
                            )
                            .border(
                                1.dp,
                                if (active) c.accent else c.border,
                                RoundedCornerShape(Radius.sm),
                            )
                            .clickable {
                                // active is read when the cell is drawn, so a tap removes a
                                // selected index or appends an unselected one. Sorting keeps the
                                // list ascending: [1, 4] plus a tap on 2 gives [1, 4, 2], then [1,
                                // 2, 4].
                                val next = if (active) draft.value.repeatWeekdays - i
                                           else draft.value.repeatWeekdays + i
                                draft.value = draft.value.copy(
                                    repeatWeekdays = next.sorted(),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (active) c.accent else c.textSecondary,
                            fontSize = 12.5.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        // 每月几号 — 1-31 grid，多选
        if (draft.value.repeatFreq == "monthly") {
            Spacer(Modifier.height(14.dp))
            FieldLabel("每月几号")
            Spacer(Modifier.height(6.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Chunking 31 days by 7 gives rows of 7, 7, 7, 7 and 3 cells.
                val days = (1..31).toList()
                days.chunked(7).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { day ->
                            val active = day in draft.value.repeatMonthDays
                            // weight(1f) splits each row's width evenly among its seven slots.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(34.dp)
                                    .clip(RoundedCornerShape(Radius.sm))
                                    .background(
                                        if (active) c.accent.alphaBg(0.16f) else c.bgElevated,
                                    )
                                    .border(
                                        1.dp,
                                        if (active) c.accent else c.border,
                                        RoundedCornerShape(Radius.sm),
                                    )
                                    .clickable {
                                        // Same toggle as the weekday cells: with [31] selected,
                                        // tapping 5 gives [31, 5], stored as [5, 31].
                                        val next = if (active) draft.value.repeatMonthDays - day
                                                   else draft.value.repeatMonthDays + day
                                        draft.value = draft.value.copy(
                                            repeatMonthDays = next.sorted(),
                                        )
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    day.toString(),
                                    color = if (active) c.accent else c.textSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                        // Pad last row so cells stay equal-width
                        repeat(7 - row.size) {
                            // In the 3-cell last row this adds 4 weighted spacers, so days 29–31
                            // keep the same width as the cells above.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // This is fixed helper text. Whether a missing day is actually skipped depends on
            // Recurrence, not on this grid.
            Text(
                "可多选。该月没有这个日号时自动跳过（如选了 31 号，2 月不执行）。",
                color = c.textMuted, fontSize = 11.sp,
            )
        }

        Spacer(Modifier.height(14.dp))
        // The end date is kept as a string; the preview line below treats an empty string as
        // having no end date.
        DateField(
            label = "结束日期（不填则不限期）",
            value = draft.value.repeatEnd,
            onChange = { v: String -> draft.value = draft.value.copy(repeatEnd = v) },
            placeholder = "不限",
        )

        // The start used for the preview falls back in order: the saved non-empty anchor, then
        // startDate, then dueDate, then Dates.today(). A new task with no start date but a due
        // date is therefore anchored at its due date.
        Spacer(Modifier.height(10.dp))
        // 即时预览：用当前表单状态构造 RepeatRule
        // As in Recurrence.setRule, a saved rule keeps its anchor, so the preview counts from it.
        val effectiveStart = existing?.repeat?.anchorDate?.takeIf { it.isNotEmpty() }
            ?: draft.value.startDate.ifEmpty { draft.value.dueDate.ifEmpty { Dates.today() } }
        // monthDays goes into the rule only for "monthly", so days picked earlier under that mode
        // don't reach a weekly preview. weekdays is passed whatever the frequency is. doneDates
        // comes from the saved rule, so occurrences already completed count in the stats.
        val rule = RepeatRule(
            freq = draft.value.repeatFreq,
            interval = draft.value.repeatInterval,
            weekdays = draft.value.repeatWeekdays,
            monthDays = if (draft.value.repeatFreq == "monthly") draft.value.repeatMonthDays else emptyList(),
            anchorDate = effectiveStart,
            endDate = draft.value.repeatEnd,
            doneDates = existing?.repeat?.doneDates ?: emptyList(),
        )
        // The if expression is the right operand of +, so the suffix is " · 不限" for an empty end
        // date, or " · 至 " plus the end date and " 结束".
        Text(
            "规则：${Recurrence.describe(rule)}" +
                if (draft.value.repeatEnd.isEmpty()) " · 不限"
                else " · 至 ${draft.value.repeatEnd} 结束",
            color = c.info, fontSize = 11.5.sp,
        )
        // Stats run on a copy of the saved task, or on a fresh entity with only the draft's id and
        // title, with the draft's dates and the preview rule put in place. The preview sees
        // unsaved edits without writing to draft or existing.
        val stat = Recurrence.stats(
            (existing ?: TaskEntity(id = draft.value.id, title = draft.value.title)).copy(
                dueDate = draft.value.dueDate,
                startDate = draft.value.startDate,
                repeat = rule,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // Shows the stats computed above, so it updates each time the draft changes.
        CycleProgressReadout(stat)
    }
}
