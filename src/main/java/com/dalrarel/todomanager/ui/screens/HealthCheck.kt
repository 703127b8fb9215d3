/*
 * Checks the saved server address and reports the outcome to the user through a shared toast
 * state.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.SyncApi
import kotlinx.coroutines.CoroutineScope

/** 「检查地址」：调用 SyncApi.health 并把结果写入 toast。用法：[HealthCheck](prefs, toast) → suspend 调用。 */
class HealthCheck(private val prefs: AppPrefs, private val toast: MutableState<String?>) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Blank or whitespace-only addresses stop here, so no health request is made.
    if (prefs.serverUrl.isBlank()) {
      toast.value = "请先填写服务器地址"
      return
    }
    // 第三项为 null 表示连接成功，否则为错误信息
    val (info, msg, error) = SyncApi.health(prefs.serverUrl)
    // For example, msg "ok" and info "x" produce "连接成功 · ok（x）". Any error text replaces that
    // message.
    toast.value = error ?: "连接成功 · $msg（$info）"
  }
}
