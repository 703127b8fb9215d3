/*
 * Draws the security section as a lazy-list item: a title, then a panel holding a password row
 * and, once a password exists, a divider and a lock-now row. A password counts as set only when
 * prefs.passwordHash is non-empty. Neither row does the work itself: one raises the shared
 * showPwdDialog flag for its owner to act on, and the other calls onLock.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.ui.components.HLine
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle

internal class SecuritySection(
    private val prefs: AppPrefs,
    private val onLock: () -> Unit,
    private val showPwdDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("安全")
        Spacer(Modifier.height(8.dp))
        Panel(Modifier.fillMaxWidth()) {
            Column {
                // The label and subtitle both depend on the empty-hash test. An empty hash gives
                // the set-password wording; any stored hash gives the change-password wording with
                // the enabled note.
                NavRow(
                    icon = "lock",
                    label = if (prefs.passwordHash.isEmpty()) "设置访问密码" else "修改访问密码",
                    sub = if (prefs.passwordHash.isEmpty()) "开启后每次打开需要输入"
                          else "已开启 · 解锁后 24 小时内免密",
                    onClick = { showPwdDialog.value = true },
                )
                // The lock-now row only makes sense once a password exists
                if (prefs.passwordHash.isNotEmpty()) {
                    HLine(Modifier.padding(start = 46.dp))
                    NavRow(
                        icon = "lock",
                        label = "立即锁定",
                        sub = "下次打开需重新输入密码",
                        onClick = onLock,
                    )
                }
            }
        }
    }
}
