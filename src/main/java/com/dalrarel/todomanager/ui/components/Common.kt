package com.dalrarel.todomanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.RepeatRule
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.statusColor
import com.dalrarel.todomanager.data.statusLabel
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.alphaBg
import com.dalrarel.todomanager.ui.theme.hexColor

// ============================================================================
// ui/components/Common.kt — 通用 UI 原子组件
// ============================================================================

// --- 面板容器 ---

// 圆角+底色+边框面板
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    color: Color = TodoTheme.colors.bgSurface,
    radius: Dp = Radius.md,
    borderColor: Color = TodoTheme.colors.border,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    // The caller's modifier comes first, so any size or padding it sets lies outside the clip. The
    // background and border are then drawn inside the rounded shape.
    val base = modifier.clip(shape).background(color).border(1.dp, borderColor, shape)
    // Clickable is added after clip, so the press ripple stays inside the rounded corners. When
    // onClick is null the panel does not respond to taps.
    val withClick = if (onClick != null) base.clickable(onClick = onClick) else base
    Column(withClick, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
}

// 细分割线
@Composable
fun HLine(modifier: Modifier = Modifier, color: Color = TodoTheme.colors.border) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

// --- 标签/徽章 ---

// 通用胶囊徽章
@Composable
fun Badge(text: String, color: Color, modifier: Modifier = Modifier, fontSize: Int = 10) {
    // An empty label emits nothing at all, so callers can pass a missing priority or status label
    // without leaving a blank pill behind.
    if (text.isEmpty()) return
    // RoundedCornerShape(50) means 50 percent of the size, which makes both ends fully round
    // whatever the text length.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(color.alphaBg(0.15f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(text, color = color, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun PriorityBadge(p: Prio, modifier: Modifier = Modifier) {
    // The label and hex string both come from the Prio value, so if the label is empty Badge draws
    // nothing.
    Badge(p.label, hexColor(p.hex), modifier)
}

@Composable
fun StatusBadge(statusId: String, statuses: List<StatusDef>, modifier: Modifier = Modifier) {
    // The label and the color are looked up separately in the same status list by id, so one
    // StatusDef supplies both.
    Badge(statusLabel(statusId, statuses), hexColor(statusColor(statusId, statuses)), modifier)
}

// 重复规则徽章
@Composable
fun RepeatBadge(rule: RepeatRule?, modifier: Modifier = Modifier) {
    // Recurrence.describe receives the rule as given, even when it is null. The badge is drawn
    // only when the returned text is non-empty, so a rule with no description shows nothing.
    val s = Recurrence.describe(rule)
    if (s.isNotEmpty()) Badge("\uD83D\uDD01 $s", TodoTheme.colors.info, modifier)
}

// --- 分段选择器 ---
// 通用横向分段按钮组

@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    value: T,
    modifier: Modifier = Modifier,
    activeColor: Color = TodoTheme.colors.accent,
    onChange: (T) -> Unit,
) {
    val c = TodoTheme.colors
    // horizontalScroll lets a long option list scroll sideways instead of wrapping. Because the
    // scroll state is remembered, the scroll offset is kept across recompositions.
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((v, label) in options) {
            // Selection is tested with ==, so data or enum values compare by value. If no option
            // equals value, none is highlighted. If several do, all are highlighted.
            val on = v == value
            val shape = RoundedCornerShape(Radius.sm)
            Box(
                Modifier
                    .clip(shape)
                    .background(if (on) activeColor.alphaBg(0.16f) else c.bgElevated)
                    .border(1.dp, if (on) activeColor else c.border, shape)
                    .clickable { onChange(v) }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
            ) {
                Text(label, color = if (on) activeColor else c.textSecondary, fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

// 带自定义颜色的分段
@Composable
fun <T> SegmentedColored(
    options: List<Triple<T, String, Color>>,
    value: T,
    modifier: Modifier = Modifier,
    onChange: (T) -> Unit,
) {
    val c = TodoTheme.colors
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the same layout as Segmented, but each Triple carries its own color. The active
        // option uses that color for its tint, border and text, while inactive options use the
        // theme colors.
        for ((v, label, col) in options) {
            val on = v == value
            val shape = RoundedCornerShape(Radius.sm)
            Box(
                Modifier
                    .clip(shape)
                    .background(if (on) col.alphaBg(0.16f) else c.bgElevated)
                    .border(1.dp, if (on) col else c.border, shape)
                    .clickable { onChange(v) }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
            ) {
                Text(label, color = if (on) col else c.textSecondary, fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

// --- 数据卡 ---

// 渐变统计卡
@Composable
fun GradientStatCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    gradientIndex: Int = 0,
) {
    // The modulo wraps the index around the list. With six gradients, gradientIndex 7 picks entry
    // 1 and gradientIndex 12 picks entry 0.
    val grad = STAT_GRADIENTS[gradientIndex % STAT_GRADIENTS.size]
    Column(
        modifier
            .clip(RoundedCornerShape(Radius.md))
            .background(Brush.linearGradient(grad))
            .padding(horizontal = 13.dp, vertical = 12.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 11.5.sp, maxLines = 1)
        Spacer(Modifier.height(5.dp))
        Text(value, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The hint row and its spacer are left out when hint is null, so the card's height depends
        // on whether a hint is given.
        if (hint != null) {
            Spacer(Modifier.height(2.dp))
            Text(hint, color = Color.White.copy(alpha = 0.78f), fontSize = 10.5.sp, maxLines = 1)
        }
    }
}

/**
 * Each entry is a two-stop list passed straight to Brush.linearGradient. The list order is what
 * gradientIndex selects from, so reordering entries changes which card gets which gradient.
 */
val STAT_GRADIENTS = listOf(
    listOf(Color(0xFF0CBF5B), Color(0xFF00A88F)),
    listOf(Color(0xFF3B82F6), Color(0xFF6366F1)),
    listOf(Color(0xFFFF7800), Color(0xFFEF4444)),
    listOf(Color(0xFF7C3AED), Color(0xFFEC4899)),
    listOf(Color(0xFF00C29A), Color(0xFF0EA5E9)),
    listOf(Color(0xFFF64041), Color(0xFFB91C1C)),
)

// --- 标题/空状态 ---

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(text, color = TodoTheme.colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer takes all leftover width, which pushes trailing to the far end of
        // the row. With no trailing content it only fills the space.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}

@Composable
fun EmptyState(title: String, modifier: Modifier = Modifier, hint: String? = null) {
    val c = TodoTheme.colors
    Column(
        modifier.fillMaxWidth().padding(vertical = 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is drawn at 36dp with a thin stroke in the muted color, which keeps it quieter
        // than the title below it.
        Glyph("check", c.textMuted, 36.dp, strokeWidth = 1.4f)
        Spacer(Modifier.height(12.dp))
        Text(title, color = c.textSecondary, fontSize = 13.5.sp)
        if (hint != null) {
            Spacer(Modifier.height(4.dp))
            Text(hint, color = c.textMuted, fontSize = 11.5.sp)
        }
    }
}

// 字段标签
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, color = TodoTheme.colors.textSecondary, fontSize = 12.sp, modifier = modifier)
}

// --- 图标按钮 ---

@Composable
fun RoundIconButton(
    glyph: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = TodoTheme.colors.textSecondary,
    size: Dp = 34.dp,
) {
    IconButton(onClick = onClick, modifier = modifier.size(size)) {
        // The glyph is scaled to 58 percent of the button. At the default 34dp this gives 19.72dp.
        Glyph(glyph, tint, size * 0.58f)
    }
}

// --- 勾选/进度 ---

// 圆形勾选框
@Composable
fun CheckBubble(checked: Boolean, onClick: () -> Unit, size: Dp = 20.dp) {
    val c = TodoTheme.colors
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (checked) c.accent.alphaBg(0.18f) else Color.Transparent)
            .border(1.5.dp, if (checked) c.accent else c.textMuted, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // At the default 20dp the check glyph is 12.4dp. Nothing is drawn inside the ring when
        // checked is false.
        if (checked) Glyph("check", c.accent, size * 0.62f, strokeWidth = 2.6f)
    }
}

// 细进度条
@Composable
fun ThinProgress(progress: Int, modifier: Modifier = Modifier, color: Color = TodoTheme.colors.accent) {
    val c = TodoTheme.colors
    Box(modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)).background(c.bgActive)) {
        // progress is clamped to 0..100 and divided by 100 to get the fill fraction. For example,
        // 37 gives 0.37, 150 gives 1.0 and -5 gives 0.0. The inner bar has its own rounded clip,
        // so its right end is round as well.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                .height(4.dp)
                .clip(RoundedCornerShape(50))
                .background(color),
        )
    }
}

// --- 顶部栏 ---

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    subtitle: String? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    val c = TodoTheme.colors
    // Setting the container color and the background modifier to the same bgBase keeps the area
    // behind the bar the same color as the bar itself.
    TopAppBar(
        title = {
            Column {
                Text(title, color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                if (subtitle != null) Text(subtitle, color = c.textMuted, fontSize = 11.sp, maxLines = 1)
            }
        },
        actions = { actions?.invoke() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = c.bgBase,
        ),
        modifier = Modifier.background(c.bgBase),
    )
    // The divider is emitted as a sibling of the bar, not inside it, so it sits under the bar only
    // when the caller places AppTopBar in a vertical layout such as a Column.
    HLine()
}

// 水平间距
@Composable
fun HSpacer(w: Dp) {
    // Only the width is set, so inside a Row this adds a fixed horizontal gap and takes no height.
    Spacer(Modifier.width(w))
}
