/*
 * Adds one lazy-list item that lists every group with a colour bar, its name and how many tasks
 * point to it, plus chips to edit, delete or create groups. Edit and create only write the shared
 * groupEdit and groupNew states and do nothing else here. Delete runs in the given scope through
 * DeleteGroupLauncher: repo.deleteGroup keeps a tombstone and moves the group's tasks to no group,
 * and only then sets toast.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.TodoColors

import kotlinx.coroutines.CoroutineScope

// ===== 分组 =====
fun LazyListScope.GroupsSection(
    groups: List<GroupEntity>,
    colors: TodoColors,
    tasks: List<TaskEntity>,
    groupEdit: MutableState<GroupEntity?>,
    scope: CoroutineScope,
    repo: Repo,
    toast: MutableState<String?>,
    groupNew: MutableState<Boolean>
) {
    // The whole panel is a single item, so all groups compose together rather than as separate
    // lazy rows.
    item {
        SectionTitle("分组")
        Spacer(Modifier.height(8.dp))
        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth()) {
                if (groups.isEmpty()) Text("暂无分组", color = colors.textMuted, fontSize = 13.sp) else {
                    groups.forEach { g ->
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                // g.color must be a string that android.graphics.Color.parseColor
                                // accepts, such as "#RRGGBB"; any other value throws while
                                // composing.
                                Box(Modifier.width(4.dp).height(22.dp).background(Color(android.graphics.Color.parseColor(g.color)), RoundedCornerShape(2.dp)))
                                Spacer(Modifier.width(8.dp))
                                Text(g.name, color = colors.textPrimary, modifier = Modifier.weight(1f))
                                // Counted by scanning all tasks for each group on every
                                // recomposition; three tasks with groupId == g.id show "3".
                                Text("${tasks.count { it.groupId == g.id }}", color = colors.textMuted, fontSize = 12.sp)
                            }
                            // Only records which group to edit.
                            FilterChip("编辑", false, colors.textSecondary, SetGroupEditAction(g, groupEdit))
                            FilterChip("×", false, colors.danger, DeleteGroupLauncher(scope, repo, g, toast))
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Only raises the groupNew flag.
                FilterChip("＋ 新分组", false, colors.accent, SetGroupNewAction(groupNew))
            }
        }
    }
}
