/*
 * Handles password field edits by storing the text and clearing the error flag, so a stale error
 * disappears as soon as typing resumes.
 */
package com.dalrarel.todomanager.ui

import androidx.compose.runtime.MutableState

/** 输入框 onValueChange。 */
class LockScreenPwdChange(
    private val pwd: MutableState<String>,
    private val err: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        pwd.value = value; err.value = false
    }
}
