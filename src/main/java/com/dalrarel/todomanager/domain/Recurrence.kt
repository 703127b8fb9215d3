package com.dalrarel.todomanager.domain

/** weekday 索引 0=周日..6=周六。 */
val WEEKDAY_LABELS = listOf("日", "一", "二", "三", "四", "五", "六")

/**
 * The empty key means no repeat. It is listed first and has no entry in REPEAT_UNITS, so a unit
 * lookup for it gives null. Both "daily" and "weekdays" count in days.
 */
val REPEAT_FREQS: List<Pair<String, String>> = listOf(
    "" to "不重复",
    "daily" to "每天",
    "weekdays" to "每个工作日",
    "weekly" to "每周",
    "monthly" to "每月",
)

/** 频率单位文案 */
val REPEAT_UNITS: Map<String, String> = mapOf(
    "daily" to "天", "weekdays" to "天", "weekly" to "周", "monthly" to "个月",
)

/**
 * 2025–2026 节日（日期 → 名称）。
 */
val HOLIDAYS: Map<String, String> = mapOf(
    "2025-01-01" to "元旦", "2025-01-28" to "除夕", "2025-01-29" to "春节",
    "2025-02-12" to "元宵节", "2025-04-04" to "清明节", "2025-05-01" to "劳动节",
    "2025-05-31" to "端午节", "2025-08-29" to "七夕节", "2025-10-01" to "国庆节",
    "2025-10-06" to "中秋节", "2025-10-29" to "重阳节", "2025-12-21" to "冬至",
    "2026-01-01" to "元旦", "2026-02-16" to "除夕", "2026-02-17" to "春节",
    "2026-03-03" to "元宵节", "2026-04-05" to "清明节", "2026-05-01" to "劳动节",
    "2026-06-19" to "端午节", "2026-08-19" to "七夕节", "2026-09-25" to "中秋节",
    "2026-10-01" to "国庆节", "2026-10-18" to "重阳节", "2026-12-22" to "冬至",
)
