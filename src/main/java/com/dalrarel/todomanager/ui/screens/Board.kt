/*
 * Draws a kanban board in which each status that is not hidden becomes a fixed-width column inside
 * one horizontally scrolling row. For each column, the full task list is filtered to tasks with
 * deleted == 0 and a matching status id, then sorted by priority order. Each column shows a header
 * with a colored dot, the label and a count badge, then the task list, then an add button. Task
 * clicks and toggles go to onOpen and onToggle, and the add button passes the column's status id
 * to onAdd. Apart from the scroll position, everything comes from the parameters on each
 * recomposition.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.TaskRow
import com.dalrarel.todomanager.ui.components.Glyph
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.alphaBg
import com.dalrarel.todomanager.ui.theme.hexColor

/** 看板：按状态列横滚，隐藏的状态不显示 */
@Composable
fun BoardScreen(
    tasks: List<TaskEntity>, groups: List<GroupEntity>, statuses: List<StatusDef>,
    onOpen: (TaskEntity) -> Unit, onToggle: (TaskEntity) -> Unit, onAdd: (status: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = TodoTheme.colors
    // Columns keep the order of the statuses list. Tasks whose status is hidden appear in no
    // column at all.
    val visible = statuses.filter { !it.hidden }
    Row(modifier.fillMaxSize().horizontalScroll(rememberScrollState()).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        visible.forEach { st ->
            val col = hexColor(st.color)
            // The whole task list is scanned once per visible column on every recomposition.
            // sortedBy is stable, so tasks of equal priority keep their input order.
            val items = tasks.filter { it.deleted == 0 && it.status == st.id }
                .sortedBy { Prio.of(it.priority).order }
            // Every column is 266dp wide, so several columns can exceed the screen width and are
            // reached through the surrounding horizontal scroll.
            Column(Modifier.width(266.dp).fillMaxHeight()) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md)).background(c.bgSurface)
                        .border(1.dp, c.border, RoundedCornerShape(Radius.md)).padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(col))
                    Spacer(Modifier.size(8.dp))
                    Text(st.label, color = c.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.size(6.dp))
                    // The badge counts the filtered and sorted items, so deleted tasks are not
                    // included. Its background is the status color passed through alphaBg(0.15f).
                    Box(
                        Modifier.clip(RoundedCornerShape(50)).background(col.alphaBg(0.15f))
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                    ) { Text("${items.size}", color = col, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                }
                Spacer(Modifier.height(8.dp))
                // weight(1f) gives the list whatever height the header and the add button leave
                // over. This keeps the button at the bottom of the column while the list scrolls
                // vertically on its own.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 8.dp)) {
                    // Task ids must be unique within a column, because LazyColumn rejects
                    // duplicate keys. Keying by id also keeps each row's identity when a priority
                    // change reorders the list.
                    items(items, key = { it.id }) { t ->
                        TaskRow(t, groups, statuses, onClick = { onOpen(t) }, onToggle = { onToggle(t) })
                    }
                }
                // 新建到此列
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.md)).background(c.bgElevated)
                        .border(1.dp, c.border, RoundedCornerShape(Radius.md))
                        .clickable { onAdd(st.id) }.padding(vertical = 9.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Glyph("plus", c.textMuted, 14.dp); Spacer(Modifier.size(5.dp))
                    Text("新建到「${st.label}」", color = c.textMuted, fontSize = 12.sp)
                }
            }
        }
        // This 4dp spacer follows the last column, so it also gets the 10dp spacedBy gap before
        // it, adding to the 12dp end padding.
        Spacer(Modifier.width(4.dp))
    }
}
