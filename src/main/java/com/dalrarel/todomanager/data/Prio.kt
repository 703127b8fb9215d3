/*
 * Task priority levels with id, label, color and sort order, where a lower order means more
 * urgent.
 */
package com.dalrarel.todomanager.data

/**
 * 优先级：紧急#F64041 高#FF7800 中#00C29A 低#8A8A8A。
 */
enum class Prio(val id: String, val label: String, val hex: String, val order: Int) {
    URGENT("urgent", "紧急", "#F64041", 0),
    HIGH("high", "高", "#FF7800", 1),
    MEDIUM("medium", "中", "#00C29A", 2),
    LOW("low", "低", "#8A8A8A", 3),
    ;

    /**
     * A null or unknown id also yields MEDIUM.
     */
    companion object {
        /** 未知 id 时兜底为 MEDIUM。 */
        fun of(id: String?): Prio = values().firstOrNull { it.id == id } ?: MEDIUM
    }
}
