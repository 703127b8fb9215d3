/*
 * Date and time picker fields whose values go in and out as strings. DateField shows its value and
 * a calendar icon, and tapping it sets a local open flag that shows CalendarDialog. That dialog
 * wraps CalendarPanel in a full-screen modal, and the panel lays out a month grid of DayCell boxes
 * plus today and clear actions. A picked day goes out through onPick as Dates.fmt text and is
 * followed at once by onDismiss, which clears the field's open flag. TimeField is a filtered text
 * input with quick-time chips that write through the same onChange callback.
 */
package com.dalrarel.todomanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.HOLIDAYS
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.alphaBg

import java.time.LocalDate
import java.time.YearMonth

// ── 日历 ──
// 周一起始，6×7 宫格，高亮=选中，描边=今天，底部「今天 / 清除 / 节假日」。

/** 独立弹出的日历。 */
@Composable
fun CalendarDialog(
    visible: Boolean,
    current: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    allowClear: Boolean = true,
) {
    // Returning here keeps the whole dialog out of composition while hidden, so the remembered
    // month inside CalendarPanel is dropped and each reopening starts again from the month of
    // current.
    if (!visible) return
    // 模态层：全屏蒙层，点空白处关闭，日历居中。
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With usePlatformDefaultWidth off, this box covers the whole window, so a tap anywhere
        // outside the panel calls onDismiss; indication is null so the backdrop shows no ripple.
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            // 吞掉日历本体上的点击，避免穿透到外层蒙层而关闭。
            Box(
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
            ) {
                // The panel receives onDismiss itself, so every pick, today or clear action inside
                // it also closes this dialog.
                CalendarPanel(current, onPick, onDismiss, allowClear = allowClear)
            }
        }
    }
}

// 周一起始
private val WEEK_MON_FIRST = listOf("一", "二", "三", "四", "五", "六", "日")

/** 日历面板本体（月份切换 + 日期宫格 + 今天/清除/节假日）。 */
@Composable
fun CalendarPanel(
    current: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    allowClear: Boolean = true,
) {
    val c = TodoTheme.colors
    // today is kept as formatted text: it is compared with Dates.fmt keys in DayCell, passed
    // straight to onPick and used as the HOLIDAYS lookup key.
    val today = Dates.today()
    // selDate is null when current cannot be parsed (for example an empty value), and then no cell
    // is highlighted.
    val selDate = Dates.parse(current)
    // The shown month is keyed on current, so a new value from outside resets it; without a
    // parseable date it starts at the system's current month.
    var ym by remember(current) { mutableStateOf(YearMonth.from(Dates.parse(current) ?: LocalDate.now())) }

    Column(
        modifier = modifier
            .width(302.dp)
            .clip(RoundedCornerShape(Radius.lg))
            .background(c.bgElevated)
            .border(1.dp, c.borderLight, RoundedCornerShape(Radius.lg))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows change only the shown month, never the selection; YearMonth rolls the
            // year over, so January 2024 minus one gives December 2023.
            RoundIconButton("left", { ym = ym.minusMonths(1) }, size = 30.dp)
            Text(
                "${ym.year} 年 ${ym.monthValue} 月",
                color = c.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            RoundIconButton("right", { ym = ym.plusMonths(1) }, size = 30.dp)
        }
        Spacer(Modifier.height(6.dp))

        // 星期头
        Row(Modifier.fillMaxWidth()) {
            WEEK_MON_FIRST.forEach {
                Text(it, color = c.textMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(3.dp))

        // 6×7 宫格
        val firstDow = (ym.atDay(1).dayOfWeek.value + 6) % 7  // 周一=0 … 周日=6
        // Always 42 cells. With firstDow 2, index 0 gives dayNum -1 (null) and index 2 gives the
        // 1st. The worst case, 6 blanks plus 31 days = 37, still fits, and unused trailing cells
        // stay null.
        val days: List<LocalDate?> = (0 until 42).map { idx ->
            val dayNum = idx - firstDow + 1
            if (dayNum in 1..ym.lengthOfMonth()) ym.atDay(dayNum) else null
        }
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                // Null cells get an onClick that does nothing; DayCell also draws them without a
                // clickable.
                week.forEach { d ->
                    DayCell(
                        date = d,
                        today = today,
                        selected = selDate,
                        modifier = Modifier.weight(1f),
                        onClick = { if (d != null) { onPick(Dates.fmt(d)); onDismiss() } },
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        HLine()
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Today is sent as its already formatted text and closes the panel even if that month
            // is not the one shown.
            SmallAction("今天", false) { onPick(today); onDismiss() }
            // Clear sends an empty string, which DateField shows as its placeholder.
            if (allowClear) SmallAction("清除", true) { onPick(""); onDismiss() }
            Spacer(Modifier.weight(1f))
            // The footer label looks up only today's date, not the selected or shown month.
            val holiday = HOLIDAYS[today]
            if (holiday != null) {
                Text(holiday, color = c.warning, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Draws one grid cell. The fill marks the selection, the outline marks today, a dot marks a date
 * found in HOLIDAYS, and weekend numbers are muted. Matching today and HOLIDAYS is by the
 * Dates.fmt string, and matching the selection is by LocalDate equality.
 */
@Composable
private fun DayCell(
    date: LocalDate?,
    today: String,
    selected: LocalDate?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = TodoTheme.colors
    if (date == null) {
        // A blank cell keeps the same 36dp height so rows without dates still line up.
        Box(modifier.height(36.dp))
        return
    }
    val key = Dates.fmt(date)
    val isToday = key == today
    val isSel = selected != null && date == selected
    val hasHoliday = HOLIDAYS.containsKey(key)
    // ISO values 6 and 7 are Saturday and Sunday.
    val isWeekend = date.dayOfWeek.value >= 6
    Box(
        modifier
            .height(36.dp)
            .padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selection wins over today: a selected today gets the solid accent fill and, per the next
        // rule, no outline.
        val bg = when {
            isSel -> c.accent
            isToday -> c.accent.alphaBg(0.14f)
            else -> Color.Transparent
        }
        val border = when {
            isToday && !isSel -> c.accent
            else -> Color.Transparent
        }
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(Radius.sm))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(Radius.sm))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    date.dayOfMonth.toString(),
                    color = when {
                        // White is used on the solid accent fill; weekend muting applies only to
                        // unselected cells.
                        isSel -> Color.White
                        isWeekend -> c.textMuted
                        else -> c.textPrimary
                    },
                    fontSize = 13.sp,
                    fontWeight = if (isToday || isSel) FontWeight.SemiBold else FontWeight.Normal,
                )
                if (hasHoliday) {
                    Spacer(Modifier.height(1.dp))
                    // The holiday dot turns white on a selected cell so it stays visible on the
                    // accent fill.
                    Box(Modifier.size(3.dp).clip(CircleShape).background(if (isSel) Color.White else c.warning))
                }
            }
        }
    }
}

/**
 * A compact text button for the calendar footer; danger switches only the text color.
 */
@Composable
private fun SmallAction(text: String, danger: Boolean = false, onClick: () -> Unit) {
    val c = TodoTheme.colors
    Box(
        Modifier
            .clip(RoundedCornerShape(Radius.sm))
            .background(c.bgHover)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
    ) {
        Text(
            text,
            color = if (danger) c.danger else c.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ── 日期字段（输入框 + 点开日历弹层）。
@Composable
fun DateField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "未设置",
    allowClear: Boolean = true,
) {
    val c = TodoTheme.colors
    // The open flag lives here and is set true by a tap on the row; CalendarDialog's onDismiss
    // clears it after any pick or outside tap.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        FieldLabel(label)
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.sm))
                .background(c.bgElevated)
                .border(1.dp, if (open) c.accent else c.border, RoundedCornerShape(Radius.sm))
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty value shows the placeholder in muted color; any other text is shown as
            // given, without parsing.
            Text(
                if (value.isEmpty()) placeholder else value,
                color = if (value.isEmpty()) c.textMuted else c.textPrimary,
                fontSize = 13.5.sp,
                modifier = Modifier.weight(1f),
            )
            Glyph("calendar_small", if (open) c.accent else c.textMuted, 16.dp)
        }
    }
    // 日历用模态浮层（CalendarDialog）
    CalendarDialog(
        visible = open,
        current = value,
        onPick = onChange,
        onDismiss = { open = false },
        allowClear = allowClear,
    )
}

// ── 时间字段（输入框 HH:mm 字符过滤 + 快捷时间标签）──
@Composable
fun TimeField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = TodoTheme.colors
    val quick = listOf("09:00", "12:00", "18:00", "21:00")
    Column(modifier) {
        FieldLabel(label)
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.sm))
                .background(c.bgElevated)
                .border(1.dp, c.border, RoundedCornerShape(Radius.sm))
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is controlled: it shows only what the caller feeds back as value.
            BasicTextField(
                value = value,
                onValueChange = { raw ->
                    onChange(raw.filter { it.isDigit() || it == ':' }.take(5))
                },
                singleLine = true,
                textStyle = TextStyle(color = c.textPrimary, fontSize = 13.5.sp),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box {
                        // The hint is drawn under the inner field only while the value is empty.
                        if (value.isEmpty()) Text("HH:mm", color = c.textMuted, fontSize = 13.5.sp)
                        inner()
                    }
                },
            )
            // The clear button appears only when there is text and sends an empty string.
            if (value.isNotEmpty()) {
                Box(Modifier.clickable { onChange("") }.padding(2.dp)) {
                    Glyph("close", c.textMuted, 14.dp)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is active only on exact string equality, so "9:00" does not light up "09:00";
            // tapping an active chip clears the value, and tapping another one replaces it.
            quick.forEach { q ->
                val active = q == value
                Box(
                    Modifier
                        .clip(RoundedCornerShape(Radius.sm))
                        .background(if (active) c.accent.alphaBg(0.16f) else c.bgElevated)
                        .border(1.dp, if (active) c.accent else c.border, RoundedCornerShape(Radius.sm))
                        .clickable { onChange(if (active) "" else q) }
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                ) {
                    Text(q, color = if (active) c.accent else c.textSecondary, fontSize = 11.5.sp)
                }
            }
        }
    }
}
