/*
 * Supplies the row content for the password-off button: fixed text drawn in the theme's danger
 * colour.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.ui.theme.TodoColors

internal fun PasswordClearLabel(colors: TodoColors): @Composable RowScope.() -> Unit = {
    Text("关闭密码", color = colors.danger)
}
