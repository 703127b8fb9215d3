/*
 * Sort orders for tasks, each pairing a string id with a Chinese display label.
 */
package com.dalrarel.todomanager.ui.screens

enum class SortBy(val id: String, val label: String) {
    DUE("due", "按截止日期"),
    PRIORITY("priority", "按优先级"),
    CREATED("created", "按创建时间"),
    TITLE("title", "按标题");
}
