/*
 * Lock-screen unlock action: hashes the entered text and calls onUnlock when the hash equals
 * passwordHash. Otherwise it sets err, which LockScreenPwdChange clears on the next edit.
 */
package com.dalrarel.todomanager.ui

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.Hash

/** 校验 SHA-256(pwd) 与 [passwordHash]：通过则 [onUnlock]，否则显示错误。 */
class LockScreenUnlock(
    private val passwordHash: String,
    private val onUnlock: () -> Unit,
    private val pwd: MutableState<String>,
    private val err: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (Hash.sha256(pwd.value) == passwordHash) {
            onUnlock()
        } else {
            err.value = true
        }
    }
}
