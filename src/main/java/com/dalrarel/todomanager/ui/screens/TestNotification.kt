/*
 * Sends a test notification on demand. Without notification permission it calls onRequestNotify
 * and puts a prompt in the shared toast state. Otherwise it shows a fixed test message that
 * follows prefs.notifySound and reports that it was sent.
 */
package com.dalrarel.todomanager.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.notify.Notifier

internal class TestNotification(
    private val ctx: Context,
    private val onRequestNotify: () -> Unit,
    private val prefs: AppPrefs,
    private val toast: MutableState<String?>,
) {
    operator fun invoke() {
        if (!Notifier.canNotify(ctx)) {
            onRequestNotify()
            toast.value = "请先允许通知权限"
        } else {
            Notifier.show(
                ctx, 8888,
                "测试通知",
                "提醒功能正常，到点会像这样通知你",
                prefs.notifySound,
            )
            toast.value = "已发送测试通知"
        }
    }
}
