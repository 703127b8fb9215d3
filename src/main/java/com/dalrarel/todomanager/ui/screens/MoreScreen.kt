/*
 * Builds the settings tab as one scrolling list, plus the dialogs it opens. MoreScreen holds only
 * UI state: a toast message, the group being edited or created, and flags for the new-status and
 * password dialogs. Section objects get the inputs they need, and their writes run in the screen's
 * coroutine scope. Results show up as a dismissible panel above the list. A dialog is composed
 * while its state is set; closing clears that state, so reopening starts again from the initial
 * values.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Hash
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.ui.components.HLine
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.hexColor
import kotlinx.coroutines.launch

/** 分组 / 状态可选的颜色：取自默认分组、默认状态与优先级已用的颜色。 */
private val PICK_COLORS = listOf("#22c55e", "#3b82f6", "#f59e0b", "#6b7280") + Prio.values().map { it.hex }

/** 「更多」页：外观、分组、状态、提醒、安全、同步与备份各分区，及其弹窗与提示。 */
@Composable
fun MoreScreen(
    prefs: AppPrefs, tasks: List<TaskEntity>, groups: List<GroupEntity>, statuses: List<StatusDef>,
    repo: Repo, store: SettingsStore, onLock: () -> Unit, onRequestNotify: () -> Unit,
) {
    val c = TodoTheme.colors
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null means no message. Export, import, group, status and notification actions are given this
    // state, and tapping the panel clears it.
    val toast = remember { mutableStateOf<String?>(null) }
    // A non-null group means that group is being edited; together with groupNew it decides when
    // the shared name-and-colour dialog is shown.
    val groupEdit = remember { mutableStateOf<GroupEntity?>(null) }
    val groupNew = remember { mutableStateOf(false) }
    val statusNew = remember { mutableStateOf(false) }
    val showPwd = remember { mutableStateOf(false) }
    // The user picks where to save. A null uri means the picker was cancelled, and then nothing is
    // written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportBackup(context, uri, repo, toast) }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importBackup(repo, context, uri, toast) }
    }
    Column(Modifier.fillMaxSize()) {
        toast.value?.let { msg ->
            Panel(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp), color = c.bgElevated, onClick = { toast.value = null }) {
                Text(msg, color = c.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 90.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each section is an object built with its inputs and drawn by calling its invoke
            // (Content for the sync section) inside an item block.
            item { with(AppearanceItem(c, prefs, scope, store)) { invoke() } }
            // Called directly in the list scope rather than inside item, so it adds its own list
            // items.
            GroupsSection(groups, c, tasks, groupEdit, scope, repo, toast, groupNew)
            item {
                SectionTitle("状态")
                Spacer(Modifier.height(8.dp))
                Panel(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        statuses.forEach { s ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(hexColor(s.color)))
                                Spacer(Modifier.width(8.dp))
                                Text(s.label, color = c.textPrimary, modifier = Modifier.weight(1f))
                                // Only statuses that are not fixed get a delete chip. The delete
                                // action receives the full status list along with the status to
                                // remove.
                                if (!s.fixed) FilterChip("×", false, c.danger, DeleteStatusAction(scope, repo, statuses, s, toast))
                            }
                        }
                        FilterChip("＋ 新状态", false, c.accent, NewStatusToggle(statusNew))
                    }
                }
            }
            item { with(NotifySection(prefs, c, scope, context, onRequestNotify, store, toast)) { invoke() } }
            item { with(SecuritySection(prefs, onLock, showPwd)) { invoke() } }
            item { with(MoreSyncItem(c, prefs, scope, store, toast, repo)) { Content() } }
            item {
                SectionTitle("备份")
                Spacer(Modifier.height(8.dp))
                Panel(Modifier.fillMaxWidth()) {
                    NavRow("download", "导出备份", "把分组、任务与自定义状态保存为 JSON 文件") {
                        // The suggested file name carries the date from Dates.today(), so exports
                        // made on different days get different default names.
                        exportLauncher.launch("todo-backup-${Dates.today()}.json")
                    }
                    HLine(Modifier.padding(start = 46.dp))
                    NavRow("upload", "导入备份", "从 JSON 文件合并（较新的修改优先，不删除）") {
                        importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
                    }
                }
            }
        }
    }
    // One dialog serves both creating and editing a group: it is shown while either state is set.
    if (groupNew.value || groupEdit.value != null) {
        // A null value means creating: the title says so, the name starts empty, and the colour
        // starts at PICK_COLORS[0].
        val editing = groupEdit.value
        // Clearing both states makes the condition above false, which removes the dialog and
        // forgets its typed values.
        val close = { groupNew.value = false; groupEdit.value = null }
        NameColorDialog(
            c, if (editing == null) "新分组" else "编辑分组", editing?.name ?: "", editing?.color ?: PICK_COLORS[0],
            onSave = { name, color -> scope.launch { saveGroup(editing, repo, name, color, groups, toast) } }, onDismiss = close,
            confirmLabel = { with(GroupDialogSaveLabel(c)) { invoke() } }, cancelLabel = { with(GroupDialogCancelLabel(c)) { invoke() } },
            nameChange = ::GroupDialogNameChange, colorChange = ::GroupDialogColorChange, saveAction = ::GroupDialogSaveAction,
        )
    }
    if (statusNew.value) {
        // A new status always starts with an empty label and PICK_COLORS[1].
        NameColorDialog(
            c, "新状态", "", PICK_COLORS[1],
            onSave = { label, color -> scope.launch { addStatus(repo, statuses, label, color, toast) } }, onDismiss = { statusNew.value = false },
            confirmLabel = StatusSaveLabel(c), cancelLabel = StatusCancelLabel(c),
            nameChange = ::StatusLabelChanged, colorChange = ::StatusColorChanged, saveAction = ::StatusSaveAction,
        )
    }
    if (showPwd.value) {
        PasswordDialog(
            c, prefs.passwordHash.isNotEmpty(),
            onSave = { p -> scope.launch { store.unlockFor24h(); store.setPasswordHash(Hash.sha256(p)) } },
            onClear = { scope.launch { clearPassword(store) } },
            onDismiss = { showPwd.value = false },
        )
    }
}

/** 名称 + 颜色弹窗（分组与状态共用），由各自的回调类驱动。 */
@Composable
private fun NameColorDialog(
    c: TodoColors, title: String, initialName: String, initialColor: String,
    onSave: (String, String) -> Unit, onDismiss: () -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit,
    cancelLabel: @Composable RowScope.() -> Unit,
    nameChange: (MutableState<String>) -> (String) -> Unit,
    colorChange: (MutableState<String>) -> (String) -> Unit,
    saveAction: ((String, String) -> Unit, () -> Unit, MutableState<String>, MutableState<String>) -> () -> Unit,
) {
    // Remembered without keys, so initialName and initialColor are read only when the dialog
    // enters composition.
    val name = remember { mutableStateOf(initialName) }
    val color = remember { mutableStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                InputBox(name.value, "名称", nameChange(name))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chosen swatch gets a textPrimary ring; the others get a ring in their
                    // own colour, so no outline shows.
                    PICK_COLORS.forEach { hex ->
                        Box(
                            Modifier.size(26.dp).clip(CircleShape).background(hexColor(hex))
                                .border(2.dp, if (hex == color.value) c.textPrimary else hexColor(hex), CircleShape)
                                .clickable { colorChange(color)(hex) },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(saveAction(onSave, onDismiss, name, color), content = confirmLabel) },
        dismissButton = { TextButton(onDismiss, content = cancelLabel) },
    )
}

/** 访问密码弹窗：设置 / 修改（至少 4 位且两次一致），已有密码时可关闭密码。 */
@Composable
private fun PasswordDialog(c: TodoColors, hasPassword: Boolean, onSave: (String) -> Unit, onClear: () -> Unit, onDismiss: () -> Unit) {
    // All three fields reset whenever the dialog is reopened, because it leaves composition when
    // dismissed. An empty err means no message is shown.
    val pwd = remember { mutableStateOf("") }
    val pwd2 = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (hasPassword) "修改访问密码" else "设置访问密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                InputBox(pwd.value, "新密码（至少 4 位）", PasswordChangedHandler(pwd, err), secret = true)
                InputBox(pwd2.value, "再输入一次", PasswordConfirmChangedHandler(pwd2, err), secret = true)
                if (err.value.isNotEmpty()) Text(err.value, color = c.danger, fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(passwordSaveAction(pwd, err, pwd2, onSave, onDismiss)) { SaveButtonText(c) } },
        dismissButton = {
            Row {
                // The clear button appears only when a password exists. Clearing and closing are
                // wired into one handler.
                if (hasPassword) TextButton(PasswordClearAndDismiss(onClear, onDismiss), content = PasswordClearLabel(c))
                TextButton(onDismiss, content = PasswordCancelLabel(c))
            }
        },
    )
}
