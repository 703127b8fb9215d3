/*
 * Builds the app's root screen and sends editor writes through shared banner state. AppRoot reads
 * tasks, groups and statuses from the repository flows and keeps the selected tab, banner and
 * editor state locally. It passes plain lists, plus open, toggle and add callbacks, to whichever
 * tab screen is shown. Editor saves and deletes launch in the composition's coroutine scope,
 * through helpers that report into banner, bannerErr and noticeSeq. While prefs.locked is set,
 * only LockScreen is composed and none of that state exists.
 */
package com.dalrarel.todomanager.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.TodoApp
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.DEFAULT_STATUSES
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.AppTopBar
import com.dalrarel.todomanager.ui.components.Glyph
import com.dalrarel.todomanager.ui.screens.BoardScreen
import com.dalrarel.todomanager.ui.screens.Btn
import com.dalrarel.todomanager.ui.screens.CalendarScreen
import com.dalrarel.todomanager.ui.screens.InputBox
import com.dalrarel.todomanager.ui.screens.MoreScreen
import com.dalrarel.todomanager.ui.screens.StatsScreen
import com.dalrarel.todomanager.ui.screens.TaskEditorScreen
import com.dalrarel.todomanager.ui.screens.TasksScreen
import com.dalrarel.todomanager.ui.screens.TodayScreen
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.domain.Recurrence
import kotlinx.coroutines.launch

/** 底部六个标签页。 */
val TABS = listOf(
    Tab("today", "今日", "today"), Tab("tasks", "全部", "tasks"), Tab("board", "看板", "board"),
    Tab("calendar", "日历", "calendar"), Tab("stats", "统计", "stats"), Tab("more", "更多", "more"),
)

/** 执行一次写操作并把结果写进横幅：成功文案，或失败前缀加错误。返回是否成功。 */
suspend fun appRootWrite(
    banner: MutableState<String>,
    bannerErr: MutableState<Boolean>,
    noticeSeq: MutableState<Int>,
    action: suspend () -> Unit,
    okText: String,
    failPrefix: String,
): Boolean {
    // runCatching turns any exception thrown by action into a failed Result, so a failing write
    // does not propagate to the caller and the Boolean return is the only signal.
    val result = runCatching { action() }
    // For example, a failure with message "x" and failPrefix "P" shows "P：x"; a success shows
    // okText as given.
    banner.value = result.fold({ okText }, { "$failPrefix：${it.message}" })
    bannerErr.value = result.isFailure
    // Bumped on every call, success or failure, so two identical messages in a row still register
    // as a distinct change.
    noticeSeq.value++
    return result.isSuccess
}

/** 根界面：锁屏门、顶栏、六个标签页、＋ 按钮、编辑器浮层与结果横幅。 */
@Composable
fun AppRoot(app: TodoApp, prefs: AppPrefs, onRequestNotify: () -> Unit) {
    val c = TodoTheme.colors
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so seeding runs once when AppRoot enters composition. It sits above the lock
    // check, so it also runs while the lock screen is shown.
    LaunchedEffect(Unit) { app.repo.ensureSeeded() }
    // Returning early keeps the state below from being remembered while locked. After unlocking it
    // starts fresh: the tab is back on the first one, and any banner or open editor is gone.
    if (prefs.locked) {
        // The callback only launches the unlock helper. The screen switches once a new prefs value
        // with locked false reaches AppRoot.
        LockScreen(prefs.passwordHash) { scope.launch { appRootUnlockFor24h(app) } }
        return
    }
    // The empty initial lists mean the first frames show empty screens until the flows emit.
    val tasks by app.repo.tasksFlow.collectAsState(initial = emptyList())
    val allGroups by app.repo.groupsFlow.collectAsState(initial = emptyList())
    val custom by app.repo.statusesFlow.collectAsState(initial = emptyList())
    // Soft-deleted groups are dropped here, so screens and the editor see only live groups. A task
    // still pointing at a deleted group shows no group in its row.
    val groups = allGroups.filter { it.deleted == 0 }
    // With no custom statuses stored, the list falls back to DEFAULT_STATUSES.
    val statuses = custom.ifEmpty { DEFAULT_STATUSES }
    var tab by remember { mutableStateOf(TABS[0].key) }
    val banner = remember { mutableStateOf("") }
    val bannerErr = remember { mutableStateOf(false) }
    val noticeSeq = remember { mutableStateOf(0) }
    val editorOpen = remember { mutableStateOf(false) }
    val editorTask = remember { mutableStateOf<TaskEntity?>(null) }
    // Preset status for a new task; add overwrites it before each new-task editor opens.
    var newStatus by remember { mutableStateOf("todo") }
    val open: (TaskEntity) -> Unit = { editorTask.value = it; editorOpen.value = true }
    // Clearing editorTask is what makes the editor treat this as a new task rather than an edit.
    val add: (String) -> Unit = { newStatus = it; editorTask.value = null; editorOpen.value = true }
    // Recurring tasks go to toggleCycle and all others to toggleDone; the choice is made per tap
    // from the task as passed.
    val toggle: (TaskEntity) -> Unit = { t ->
        scope.launch { if (Recurrence.isRecurring(t)) app.repo.toggleCycle(t) else app.repo.toggleDone(t) }
    }
    Box(Modifier.fillMaxSize().background(c.bgBase)) {
        Column(Modifier.fillMaxSize()) {
            AppTopBar(prefs.appName)
            // The banner is shown only while its text is non-empty; tapping it clears the text and
            // hides it.
            if (banner.value.isNotEmpty()) {
                Text(
                    banner.value, color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().background(if (bannerErr.value) c.danger else c.accent)
                        .clickable { banner.value = "" }.padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
            Box(Modifier.weight(1f)) {
                // The else branch covers "more" and any unrecognised key. Only More receives tasks
                // filtered to deleted == 0, along with the repository and the settings store; the
                // other tabs get the full task list.
                when (tab) {
                    "today" -> TodayScreen(tasks, groups, statuses, open, toggle)
                    "tasks" -> TasksScreen(tasks, groups, statuses, open, toggle)
                    "board" -> BoardScreen(tasks, groups, statuses, open, toggle, add)
                    "calendar" -> CalendarScreen(tasks, groups, statuses, open, toggle)
                    "stats" -> StatsScreen(tasks, groups, statuses)
                    else -> MoreScreen(prefs, tasks.filter { it.deleted == 0 }, groups, statuses, app.repo, app.prefs,
                        { scope.launch { appRootLockNow(app) } }, onRequestNotify)
                }
            }
            Row(Modifier.fillMaxWidth().background(c.bgSurface).padding(vertical = 6.dp)) {
                // Each tab takes an equal share of the width, and the selected one is tinted with
                // the accent colour.
                TABS.forEach { t ->
                    val selected = t.key == tab
                    Column(
                        Modifier.weight(1f).clickable { tab = t.key }.padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Glyph(t.glyph, if (selected) c.accent else c.textMuted, 22.dp)
                        Text(t.label, color = if (selected) c.accent else c.textMuted, fontSize = 11.sp)
                    }
                }
            }
        }
        // The add button is hidden on More. It is drawn after the Column so it floats over the
        // content, and the 84 dp bottom padding lifts it above the tab row. It calls
        // statuses.first(), so statuses must not be empty.
        if (tab != "more") {
            Box(
                Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 84.dp).size(54.dp).clip(CircleShape)
                    .background(c.accent).clickable { add(statuses.first().id) },
                contentAlignment = Alignment.Center,
            ) { Glyph("plus", Color.White, 26.dp) }
        }
        // Placed last in the Box, so the editor is drawn above the tabs and the add button.
        // existing is read at composition time, and null means a new task.
        if (editorOpen.value) {
            val existing = editorTask.value
            TaskEditorScreen(
                existing, newStatus, groups, statuses,
                onSave = { t ->
                    scope.launch { appRootSaveEditor(existing == null, t, app, banner, bannerErr, noticeSeq, editorOpen, editorTask) }
                },
                onDelete = {
                    if (existing != null) scope.launch {
                        // The editor closes only after the delete helper returns.
                        appRootDeleteNotice(existing.title, app, existing.id, banner, bannerErr, noticeSeq)
                        editorOpen.value = false; editorTask.value = null
                    }
                },
                onClose = { editorOpen.value = false; editorTask.value = null },
            )
        }
    }
}

/** 锁屏：输入访问密码，SHA-256 一致则解锁，否则提示错误（再输入时清除）。 */
@Composable
fun LockScreen(passwordHash: String, onUnlock: () -> Unit) {
    val c = TodoTheme.colors
    // pwd and err live only while LockScreen is composed, so the typed password is dropped once
    // the app unlocks.
    val pwd = remember { mutableStateOf("") }
    val err = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(c.bgBase).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Glyph("lock", c.accent, 48.dp)
        Text("已锁定，请输入访问密码", color = c.textPrimary, fontSize = 15.sp)
        InputBox(pwd.value, "访问密码", LockScreenPwdChange(pwd, err), secret = true)
        if (err.value) Text("密码错误", color = c.danger, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Btn("解锁", true, LockScreenUnlock(passwordHash, onUnlock, pwd, err))
    }
}
