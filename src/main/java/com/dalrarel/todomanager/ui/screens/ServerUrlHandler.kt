/*
 * Saves an edited server address in the background through the settings store.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 服务器地址修改。用法：[ServerUrlHandler](scope, store)(url) → store.setServer。 */
class ServerUrlHandler(private val scope: CoroutineScope, private val store: SettingsStore) : (String) -> Unit {
  /**
   * Each call launches its own coroutine and returns before the store write has finished.
   */
  override fun invoke(url: String) { scope.launch { store.setServer(url) } }
}
