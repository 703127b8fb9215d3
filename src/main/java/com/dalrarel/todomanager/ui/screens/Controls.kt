/*
 * Provides small themed controls shared by the screens: a text field, buttons, settings rows, a
 * stepper and a cycle progress readout. Each control is stateless. It draws the value it is given
 * and reports changes through its callback, so the caller owns the state and must pass the new
 * value back in for anything on screen to change.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.ui.components.Glyph
import com.dalrarel.todomanager.ui.components.ThinProgress
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoTheme

/** 输入框：占位文字、可限长、单行或定高多行。 */
@Composable
fun InputBox(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    maxLength: Int = Int.MAX_VALUE,
    singleLine: Boolean = true,
    height: Dp? = null,
    secret: Boolean = false,
) {
    val c = TodoTheme.colors
    val shape = RoundedCornerShape(Radius.sm)
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        textStyle = TextStyle(color = c.textPrimary, fontSize = 13.5.sp),
        cursorBrush = SolidColor(c.accent),
        modifier = Modifier.fillMaxWidth().let { if (height != null) it.height(height) else it },
        decorationBox = { inner ->
            Box(Modifier.clip(shape).background(c.bgElevated).border(1.dp, c.border, shape).padding(horizontal = 12.dp, vertical = 11.dp)) {
                // The placeholder sits in the same Box under the real text and appears only while
                // value is empty; inner() must still be called for the editable field to show.
                if (value.isEmpty()) Text(placeholder, color = c.textMuted, fontSize = 13.5.sp)
                inner()
            }
        },
    )
}

/** 文字按钮；primary 用强调色底。 */
@Composable
fun Btn(text: String, primary: Boolean = false, onClick: () -> Unit) {
    val c = TodoTheme.colors
    // Clipping comes before the background so the fill has rounded corners. clickable comes before
    // padding so the padded area is tappable too.
    Box(
        Modifier.clip(RoundedCornerShape(Radius.sm)).background(if (primary) c.accent else c.bgHover)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text, color = if (primary) Color.White else c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** 设置行：图标、标题、说明，整行可点。 */
@Composable
fun NavRow(icon: String, label: String, sub: String, onClick: () -> Unit) {
    val c = TodoTheme.colors
    // clickable is applied before padding, so the whole padded row responds to taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Glyph(icon, c.textSecondary, 22.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = c.textPrimary, fontSize = 14.sp)
            Text(sub, color = c.textMuted, fontSize = 11.5.sp)
        }
        Glyph("right", c.textMuted, 16.dp)
    }
}

/** 开关行：标题、说明与开关。 */
@Composable
fun SwitchRow(label: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = TodoTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = c.textPrimary, fontSize = 13.5.sp)
            Text(sub, color = c.textMuted, fontSize = 11.5.sp)
        }
        // The Switch only reports the new state; it moves only when the caller passes the updated
        // checked value back.
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = c.accent))
    }
}

/** 整数步进器（最小 1）。 */
@Composable
fun Stepper(value: Int, onChange: (Int) -> Unit) {
    val c = TodoTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Decrement clamps at 1: 3 gives 2, and 1 stays 1. Increment has no upper bound.
        Btn("－") { onChange(maxOf(1, value - 1)) }
        Text("$value", color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 12.dp))
        Btn("＋") { onChange(value + 1) }
    }
}

/** 周期统计读数：已完成 / 应完成、逾期与完成率。 */
@Composable
fun CycleProgressReadout(stat: Recurrence.CycleStat) {
    val c = TodoTheme.colors
    // pct is printed with a percent sign, and the same number is passed to ThinProgress. For
    // example, done 3, total 4, overdue 1 and pct 75 reads "已完成 3 / 4 次 · 逾期 1 次 · 完成率 75%".
    Text(
        "已完成 ${stat.done} / ${stat.total} 次 · 逾期 ${stat.overdue} 次 · 完成率 ${stat.pct}%",
        color = c.textSecondary, fontSize = 11.5.sp,
    )
    Spacer(Modifier.size(6.dp))
    ThinProgress(stat.pct)
}
