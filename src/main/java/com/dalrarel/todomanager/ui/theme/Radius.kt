/*
 * Corner radius steps in dp, from small to large.
 */
package com.dalrarel.todomanager.ui.theme

import androidx.compose.ui.unit.dp

/** 圆角层级 */
object Radius {
    val sm = 8.dp
    val md = 12.dp
    val lg = 20.dp
}
