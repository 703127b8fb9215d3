/*
 * Draws the reminder settings block inside a lazy list item. It reads the current values from
 * prefs each time it composes. Changes are handed to NotifyToggle, SoundToggle and
 * TestNotification objects, which receive the scope, context, permission callback, store or toast
 * they need.
 */
package com.dalrarel.todomanager.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoColors
import kotlinx.coroutines.CoroutineScope

/** 「提醒」分区（到点提醒 / 提醒声音 / 测试通知）。 */
class NotifySection(
  private val prefs: AppPrefs,
  private val colors: TodoColors,
  private val scope: CoroutineScope,
  private val context: Context,
  private val onRequestNotify: () -> Unit,
  private val store: SettingsStore,
  private val toast: MutableState<String?>,
) {
  /**
   * Because invoke is an extension on LazyItemScope, it can only be called where a LazyItemScope
   * receiver is in scope, such as inside an item block.
   */
  @Composable
  operator fun LazyItemScope.invoke() {
    SectionTitle("提醒"); Spacer(Modifier.height(8.dp))
    Panel(modifier = Modifier.fillMaxWidth()) {
      Column(modifier = Modifier.padding(12.dp)) {
        // The switch shows prefs.notifyEnabled as read at composition. A new NotifyToggle is built
        // on every recomposition.
        SwitchRow("到点提醒", "按任务设置的提醒时间推送通知", prefs.notifyEnabled, NotifyToggle(scope, context, onRequestNotify, store))
        Spacer(Modifier.height(12.dp))
        // The sound toggle gets only the scope and the store, with no context or permission
        // callback.
        SwitchRow("提醒声音", "通知时播放提示音", prefs.notifySound, SoundToggle(scope, store))
        Spacer(Modifier.height(12.dp))
        // The row is clipped before the background is drawn, so the hover colour fills only the
        // rounded shape. Clickable comes before padding, so the padded area is also part of the
        // tap target.
        Row(modifier = Modifier.clip(RoundedCornerShape(Radius.sm)).background(colors.bgHover).clickable {
          // The test notification is built and run synchronously in the click handler, without
          // launching a coroutine.
          TestNotification(context, onRequestNotify, prefs, toast)()
        }.padding(horizontal = 12.dp, vertical = 8.dp)) { Text("发送测试通知", color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Medium) }
      }
    }
  }
}
