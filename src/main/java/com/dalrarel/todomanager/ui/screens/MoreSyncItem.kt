/*
 * Renders the sync-settings section of a lazy list: a server URL input, a preview of the request
 * bases derived from that URL, and buttons to test the connection or sync now. The class only
 * holds its dependencies, and Content reads prefs on each recomposition, so the preview and the
 * last-sync line follow the stored values. Both buttons launch work on the shared scope and report
 * their outcome by setting toast.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.data.SyncApi
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.TodoColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MoreSyncItem(
    private val colors: TodoColors,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val toast: MutableState<String?>,
    private val repo: Repo
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionTitle("多端同步")
        Spacer(Modifier.height(8.dp))
        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start) {
                Text("填写你服务器的地址（Web 版 / 本地服务版所在目录），手机与电脑就能共用同一份数据。不填则纯离线使用。", color = colors.textMuted, fontSize = 11.5.sp)
                Spacer(Modifier.height(10.dp))
                // Edits go through ServerUrlHandler with scope and store. This line only reads
                // prefs.serverUrl, so the preview below changes once the stored value changes.
                InputBox(prefs.serverUrl, "如 todo.你的域名.com，或 http://192.168.1.5:8090", ServerUrlHandler(scope, store))
                Spacer(Modifier.height(6.dp))
                // candidateBases gives an ordered list. An empty list shows the not-filled label.
                // Otherwise each base goes through ApiPathTransform and they are joined with
                // arrows, showing the order of attempts.
                val candidates = SyncApi.candidateBases(prefs.serverUrl)
                Text(
                    if (candidates.isEmpty()) "实际请求：（未填写）" else "实际请求：" + candidates.joinToString("　→　") { ApiPathTransform(it) },
                    color = colors.textMuted, fontSize = 10.5.sp
                )
                Spacer(Modifier.height(4.dp))
                Text("不用带 http:// —— 会先试 https，连不通自动回落 http（服务器只有 http 也能用）。域名别多写 www.，填到「api.php 所在目录」即可（api.php 不用写）。", color = colors.textMuted, fontSize = 10.sp)
                Spacer(Modifier.height(12.dp))
                Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                    // HealthCheck is built, then invoked with the launched coroutine's scope as
                    // its argument.
                    Btn("测试连接") { scope.launch { HealthCheck(prefs, toast)(this) } }
                    Btn("立即同步", true) {
                        scope.launch {
                            // A blank URL skips syncNow and shows a prompt instead. Otherwise the
                            // string that syncNow returns becomes the toast.
                            toast.value = if (prefs.serverUrl.isBlank()) "请先填写服务器地址" else repo.syncNow(prefs.serverUrl)
                        }
                    }
                }
                // A value of zero or less means no recorded sync, so the line is hidden.
                if (prefs.lastSyncMs > 0) {
                    Spacer(Modifier.height(10.dp))
                    Text("上次同步：" + Dates.isoToReadable(prefs.lastSyncMs), color = colors.textMuted, fontSize = 11.sp)
                }
            }
        }
    }
}
