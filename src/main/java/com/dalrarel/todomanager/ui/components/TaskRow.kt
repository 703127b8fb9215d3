/*
 * Draws one task as a tappable row, plus a group filter chip. TaskRow derives everything from the
 * task and the lists it is given: the done state sets colours and strikethrough, the group is
 * looked up by id, and the date text comes from effectiveOf through Dates.human. Tapping the row
 * calls onClick and tapping the bubble calls onToggle; the row itself changes no data.
 */
package com.dalrarel.todomanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.ui.screens.FilterChip
import com.dalrarel.todomanager.ui.screens.effectiveOf
import com.dalrarel.todomanager.ui.screens.isOverdue
import com.dalrarel.todomanager.ui.screens.isTaskDone
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.hexColor

/** 任务行：勾选圆点、标题、优先级 / 状态 / 重复徽章、分组与有效日期；点行打开，点圆点勾选。 */
@Composable
fun TaskRow(
    task: TaskEntity,
    groups: List<GroupEntity>,
    statuses: List<StatusDef>,
    onClick: () -> Unit,
    onToggle: () -> Unit,
    showDate: Boolean = true,
) {
    val c = TodoTheme.colors
    val done = isTaskDone(task)
    // firstOrNull gives null when groupId matches no group in the list, for example a group
    // filtered out upstream as deleted; then neither the colour dot nor the group name is drawn.
    val group = groups.firstOrNull { it.id == task.groupId }
    Panel(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CheckBubble(done, onToggle)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Limited to one line with an ellipsis, so long titles never push the badge row
                // down.
                Text(
                    task.title, color = if (done) c.textMuted else c.textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
                Spacer(Modifier.size(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Prio.of maps the raw stored priority to the value the badge draws.
                    PriorityBadge(Prio.of(task.priority))
                    StatusBadge(task.status, statuses)
                    RepeatBadge(task.repeat)
                    if (group != null) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(hexColor(group.color)))
                        Text(group.name, color = c.textSecondary, fontSize = 11.sp, maxLines = 1)
                    }
                    // The date is computed even when showDate is false. An empty string from
                    // Dates.human hides the label in either case.
                    val date = Dates.human(effectiveOf(task))
                    if (showDate && date.isNotEmpty()) {
                        // Overdue tasks get the danger colour; all other dates stay muted.
                        Text(date, color = if (isOverdue(task)) c.danger else c.textMuted, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** 分组筛选 chip：名称 + 计数，分组色。 */
@Composable
fun GroupChip(label: String, color: String, active: Boolean, onClick: () -> Unit, count: Int) =
    FilterChip("$label $count", active, hexColor(color), onClick)
