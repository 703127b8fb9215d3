/*
 * Evaluates a task's repeat rule as a pure date pattern and combines it with the rule's doneDates
 * to report completion. normalize cleans a rule and anchor picks the pattern's first day. occursOn
 * decides a single day, and currentOccurrence and nextOccurrence find dates by stepping one day at
 * a time through occursOn, up to 400 days. isCycleDone, streak, rate, stats and isDoing build on
 * those results, while toggle and setRule return new RepeatRule values without changing the task.
 * Dates are compared as strings, which matches chronological order only for yyyy-MM-dd values.
 */
package com.dalrarel.todomanager.domain

import com.dalrarel.todomanager.data.RepeatRule
import com.dalrarel.todomanager.data.TaskEntity
import java.time.YearMonth
import kotlin.math.roundToInt

/** weekday 索引 0=周日..6=周六。 */
val WEEKDAY_LABELS = listOf("日", "一", "二", "三", "四", "五", "六")

/**
 * An empty freq key means no repetition, matching isRecurring, which treats an empty freq as
 * non-recurring.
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


/**
 * 循环规则引擎。
 *
 * [occursOn] / [nextOccurrence] 等函数把一条循环纯粹当成"时间模式"来求值，
 * 不受 [RepeatRule.doneDates] 状态影响。结束日（[RepeatRule.endDate]）
 * 仅用来限制模式生效的最后一天。
 */
object Recurrence {

    // Holds a summary from stats: total occurrences in the range, how many are in doneDates, how
    // many undone ones fall before today, the rounded done percentage, and the range bounds.
    data class CycleStat(
        val total: Int,
        val done: Int,
        val overdue: Int,
        val pct: Int,
        val start: String,
        val end: String,
    )

    val EMPTY_STAT = CycleStat(0, 0, 0, 0, "", "")

    /**
     * 是否为循环任务：通过 freq 来判定
     */
    fun isRecurring(t: TaskEntity?): Boolean = !t?.repeat?.freq.isNullOrEmpty()

    /** 模式锚点（开始日）。 */
    fun anchor(t: TaskEntity): String {
        /**
         * The rule's own anchorDate wins, then startDate, dueDate, the date part of createdAt, and
         * finally today.
         */
        t.repeat?.anchorDate?.takeIf { it.isNotEmpty() }?.let { return it }
        if (t.startDate.isNotEmpty()) return t.startDate
        if (t.dueDate.isNotEmpty()) return t.dueDate
        if (t.createdAt.isNotEmpty()) return t.createdAt.take(10)
        return Dates.today()
    }

    /** 规范化规则：补默认值、去重排序。 */
    fun normalize(repeat: RepeatRule?): RepeatRule {
        // A null rule becomes a rule with an empty freq, which the other functions treat as
        // non-recurring.
        val r = repeat ?: RepeatRule(freq = "")
        // Raising interval to at least 1 keeps the modulo checks in occursOn and occurrenceList
        // from dividing by zero; month days outside 1..31 are dropped, and every list is
        // deduplicated and sorted.
        val normalized = r.copy(
            interval = maxOf(1, r.interval),
            weekdays = r.weekdays.distinct().sorted(),
            monthDays = r.monthDays.distinct().filter { it in 1..31 }.sorted(),
            doneDates = r.doneDates.distinct().sorted(),
        )
        // 每周循环未指定星期时，默认取今天的星期
        return if (normalized.freq == "weekly" && normalized.weekdays.isEmpty()) {
            // This default depends on today, so the same stored weekly rule with no weekdays
            // resolves to a different weekday on different days.
            normalized.copy(weekdays = listOf(Dates.weekday(Dates.today())))
        } else {
            normalized
        }
    }

    /** 有效月日集合：显式 monthDays > 锚点日。 */
    fun monthDays(repeat: RepeatRule?): List<Int> {
        val r = normalize(repeat)
        if (r.monthDays.isNotEmpty()) return r.monthDays
        // This reads only the rule's anchorDate, not anchor(t); an empty anchorDate uses today's
        // day, and an unparseable one gives day 1.
        val base = Dates.parse(r.anchorDate.ifEmpty { Dates.today() })
        return listOf(base?.dayOfMonth ?: 1)
    }

    /** 人类可读的循环描述。 */
    fun describe(repeat: RepeatRule?): String {
        // The raw rule is checked before normalizing, so a null or empty-freq rule describes as
        // "".
        if (repeat == null || repeat.freq.isEmpty()) return ""
        val r = normalize(repeat)
        val n = r.interval

        // Out-of-range weekday indexes get an empty label.
        val weekdays = r.weekdays.sorted().joinToString("、") { WEEKDAY_LABELS.getOrElse(it) { "" } }
        return when (r.freq) {
            "daily" -> if (n == 1) "每天" else "每 $n 天"
            "weekdays" -> if (n == 1) "每个工作日" else "每 $n 个工作日"
            "weekly" -> {
                val head = if (n == 1) "每周" else "每 $n 周"
                head + if (weekdays.isNotEmpty()) " $weekdays" else ""
            }
            "monthly" -> {
                // Calling monthDays(repeat) rather than reading r.monthDays supplies the anchor's
                // day when no month days are set, e.g. "每月 15 日".
                val label = monthDays(repeat).joinToString("、")
                val head = if (n == 1) "每月" else "每 $n 个月"
                "$head $label 日"
            }
            else -> ""
        }
    }

    /**
     * 某循环是否在某天触发（纯求值，只看时间模式）。
     * 该函数只验证"给定日期是不是某个循环日"，不关心该日期是否在 [RepeatRule.doneDates] 中。
     */
    fun occursOn(t: TaskEntity, dateStr: String?): Boolean {
        if (!isRecurring(t)) return false
        if (dateStr.isNullOrEmpty()) return false
        val r = normalize(t.repeat)
        val a = anchor(t)
        // No date before the anchor or after endDate ever occurs.
        if (dateStr < a) return false
        if (!r.endDate.isNullOrEmpty() && dateStr > r.endDate) return false

        val n = r.interval
        // Here diff is the number of days since the anchor, never negative after the check above.
        val diff = Dates.diffDays(dateStr, a)
        // For daily with interval 3 and anchor 2025-05-01, 05-04 (diff 3) occurs and 05-05 (diff
        // 4) does not. weekdays ignores interval and matches every Monday to Friday. weekly counts
        // whole weeks from the anchor, not calendar weeks.
        return when (r.freq) {
            "daily" -> diff % n == 0L
            "weekdays" -> Dates.weekday(dateStr) in 1..5
            "weekly" -> {
                val wk = Dates.weekday(dateStr)
                r.weekdays.contains(wk) && (diff / 7) % n == 0L
            }
            "monthly" -> {
                val base = Dates.parse(a) ?: return false
                val cur = Dates.parse(dateStr) ?: return false
                // With anchor 2025-01-31, interval 1 and no monthDays, February 2025 gives mdiff 1
                // and fires on min(31, 28) = 28; with monthDays [31], February has no occurrence.
                val mdiff = (cur.year - base.year) * 12 + (cur.monthValue - base.monthValue)
                if (mdiff % n != 0) return false
                if (r.monthDays.isNotEmpty()) cur.dayOfMonth in r.monthDays
                else cur.dayOfMonth == minOf(base.dayOfMonth, cur.lengthOfMonth())
            }
            else -> false
        }
    }

    /**
     * 当前应被处理的发生日（"当前周期"）：[from] 及更早最近一次相符日，
     * 最多回溯 400 天，不早于锚点。
     */
    fun currentOccurrence(t: TaskEntity, from: String? = null): String {
        // The default is today.
        val d = from.takeUnless { it.isNullOrEmpty() } ?: Dates.today()
        if (!isRecurring(t)) return ""
        val a = anchor(t)
        if (d < a) return ""
        var cur = d
        // The loop steps back one day per check, at most 400 checks. It returns "" when it reaches
        // the anchor or finds nothing in that window.
        repeat(400) {
            if (cur < a) return ""
            if (occursOn(t, cur)) return cur
            cur = Dates.addDays(cur, -1)
        }
        return ""
    }

    /** 下一个发生日（严格 > from）。 */
    fun nextOccurrence(t: TaskEntity, from: String? = null): String {
        // Because occursOn rejects dates past endDate, this returns "" once the rule has ended or
        // when nothing matches within 400 days.
        val d = from.takeUnless { it.isNullOrEmpty() } ?: Dates.today()
        if (!isRecurring(t)) return ""
        var cur = d
        repeat(400) {
            cur = Dates.addDays(cur, 1)
            if (occursOn(t, cur)) return cur
        }
        return ""
    }

    /**
     * 将循环视作"单任务"判断：当前周期是否已完成。
     * - 无 currentOccurrence -> 未完成
     * - [RepeatRule.doneDates] 中存在当前周期日 -> 已完成
     */
    fun isCycleDone(t: TaskEntity): Boolean {
        if (!isRecurring(t)) return false
        // Completion is judged only for the occurrence current as of today.
        val cur = currentOccurrence(t)
        if (cur.isEmpty()) return false
        return normalize(t.repeat).doneDates.contains(cur)
    }

    /** 任务的有效日期：当前发生日 -> 下一个发生日 -> 锚点。 */
    fun effectiveDate(t: TaskEntity): String {
        if (!isRecurring(t)) return t.dueDate
        // The fallback order is the current occurrence, then the next one, then the anchor.
        currentOccurrence(t).takeIf { it.isNotEmpty() }?.let { return it }
        nextOccurrence(t).takeIf { it.isNotEmpty() }?.let { return it }
        return anchor(t)
    }

    /** 任务是否落在 [dateStr] 这一天：循环任务看模式，普通任务看开始~截止区间。 */
    fun fallsOn(t: TaskEntity, dateStr: String?): Boolean {
        if (dateStr.isNullOrEmpty()) return false
        if (isRecurring(t)) return occursOn(t, dateStr)
        // A missing bound takes the other bound, and reversed bounds are swapped, so start
        // 2025-05-10 with due 2025-05-03 covers 05-03..05-10.
        val start = t.startDate.ifEmpty { t.dueDate }
        val end = t.dueDate.ifEmpty { t.startDate }
        if (start.isEmpty() || end.isEmpty()) return false
        val lo = if (start < end) start else end
        val hi = if (start < end) end else start
        return dateStr in lo..hi
    }

    /**
     * 从当前周期往回数，连续已完成的周期数（到第一个未完成周期为止）。
     * 当前周期未完成时为 0。
     */
    fun streak(t: TaskEntity): Int {
        if (!isRecurring(t)) return 0
        val r = normalize(t.repeat)
        var cur = currentOccurrence(t)
        var n = 0
        var guard = 0
        // After each done occurrence, the loop asks for the latest occurrence on or before the
        // previous day. It stops at the first undone one, at the anchor, or after 400 steps. If
        // 05-26, 05-27 and 05-28 are done and 05-25 is not, the streak is 3.
        while (cur.isNotEmpty() && guard++ < 400) {
            if (r.doneDates.contains(cur)) {
                n++
                cur = currentOccurrence(t, Dates.addDays(cur, -1))
            } else break
        }
        return n
    }

    /** 近 [days] 天的完成率（0~100）。 */
    fun rate(t: TaskEntity, days: Int = 30): Int {
        if (!isRecurring(t)) return 0
        val r = normalize(t.repeat)
        val today = Dates.today()
        var hit = 0
        var total = 0
        // The window is today plus days - 1 earlier days; days = 30 covers today and the 29 days
        // before it.
        repeat(days) { i ->
            val d = Dates.addDays(today, -i.toLong())
            if (occursOn(t, d)) {
                total++
                if (r.doneDates.contains(d)) hit++
            }
        }
        // For example, 2 done out of 3 occurrences gives 66.67, which rounds to 67.
        return if (total == 0) 0 else (hit.toFloat() / total * 100).roundToInt()
    }

    /**
     * [fromIn]~[to] 区间内（不早于锚点）的发生日列表。
     */
    fun occurrenceList(t: TaskEntity, fromIn: String, to: String): List<String> {
        val out = mutableListOf<String>()
        val r = normalize(t.repeat)
        // A null rule normalizes to an empty freq, so it yields an empty list.
        if (r.freq.isEmpty() || to.isEmpty()) return out
        val a = anchor(t)
        // A range starting before the anchor is clipped to the anchor.
        val start = if (fromIn < a) a else fromIn
        if (start > to) return out

        // Daily dates step by interval counting from start, with no check against endDate, so
        // callers bound to themselves.
        if (r.freq == "daily") {
            var cur = start
            while (cur <= to) {
                out.add(cur)
                cur = Dates.addDays(cur, r.interval.toLong())
            }
            return out
        }

        if (r.freq == "monthly") {
            // In this path, both the month count and the default day are taken from start, not
            // from the anchor.
            val base = Dates.parse(start) ?: return out
            val end = Dates.parse(to) ?: return out
            var y = base.year
            var m = base.monthValue
            while (y < end.year || (y == end.year && m <= end.monthValue)) {
                val mdiff = (y - base.year) * 12 + (m - base.monthValue)
                if (mdiff % r.interval == 0) {
                    val lastDay = YearMonth.of(y, m).lengthOfMonth()
                    val days = if (r.monthDays.isNotEmpty()) {
                        // Month days past the month's length are skipped, e.g. 31 in April.
                        r.monthDays.filter { it <= lastDay }
                    } else listOf(minOf(base.dayOfMonth, lastDay))
                    for (day in days) {
                        val d = "%04d-%02d-%02d".format(y, m, day)
                        // The first month can produce days before start, so every date is checked
                        // against the range.
                        if (d in start..to) out.add(d)
                    }
                }
                // Advances one month, wrapping December into January of the next year.
                m++
                if (m > 12) { m = 1; y++ }
            }
            out.sort()
            return out
        }

        // The weekdays and weekly patterns, and any other freq, are tested day by day through
        // occursOn.
        var cur = start
        while (cur <= to) {
            if (occursOn(t, cur)) out.add(cur)
            cur = Dates.addDays(cur, 1)
        }
        return out
    }

    /** 从锚点到结束日（无则截止日或今天）的周期统计。 */
    fun stats(t: TaskEntity): CycleStat {
        if (!isRecurring(t)) return EMPTY_STAT
        val r = normalize(t.repeat)
        val start = anchor(t)
        val today = Dates.today()
        // The range ends at endDate, else dueDate, else today, and is clamped so it never ends
        // before the anchor.
        var end = r.endDate.takeIf { it.isNotEmpty() } ?: t.dueDate.ifEmpty { today }
        if (end < start) end = start
        val all = occurrenceList(t, start, end)
        val doneSet = r.doneDates.toHashSet()
        var done = 0
        var overdue = 0
        for (d in all) {
            // Done dates count regardless of when they fall; an undone occurrence counts as
            // overdue only if it is before today, so today's undone occurrence is not overdue.
            if (doneSet.contains(d)) done++
            else if (d < today) overdue++
        }
        val total = all.size
        return CycleStat(
            total = total,
            done = done,
            overdue = overdue,
            pct = if (total == 0) 0 else (done.toFloat() / total * 100).roundToInt(),
            start = start,
            end = end,
        )
    }

    /** 循环是否部分完成（已完成 > 0 且未全部完成）。 */
    fun isDoing(t: TaskEntity): Boolean {
        if (!isRecurring(t)) return false
        val st = stats(t)
        // True only when some, but not all, occurrences in the stats range are done.
        return st.done > 0 && st.done < st.total
    }

    /** 切换当前发生日并返回结果与新增状态。 */
    fun toggle(t: TaskEntity): Pair<RepeatRule, Boolean>? {
        if (!isRecurring(t)) return null
        val r = normalize(t.repeat)
        // The target date is the current occurrence, else the next one, else today.
        var d = currentOccurrence(t)
        if (d.isEmpty()) {
            d = nextOccurrence(t).ifEmpty { Dates.today() }
        }
        val dates = r.doneDates.toMutableList()
        val idx = dates.indexOf(d)
        val added: Boolean
        // The date is added if absent and removed if present, and added reports which happened.
        if (idx == -1) { dates.add(d); added = true } else { dates.removeAt(idx); added = false }
        dates.sort()
        // After sorting, only the 400 latest dates are kept.
        val kept = if (dates.size > 400) dates.subList(dates.size - 400, dates.size).toList() else dates.toList()
        // The task itself is untouched, so the caller must store the returned rule.
        return r.copy(doneDates = kept) to added
    }

    /** 基于新参数重建规则，保留锚点与已完成记录。 */
    fun setRule(
        t: TaskEntity,
        freq: String,
        interval: Int,
        weekdays: List<Int>,
        endDate: String,
        monthDays: List<Int>? = null,
    ): RepeatRule {
        // The anchor is kept from the previous rule, else taken from startDate, dueDate or today;
        // unlike anchor(), createdAt is not consulted.
        val prev = if (t.repeat != null) normalize(t.repeat) else null
        val anchorDate = prev?.anchorDate?.takeIf { it.isNotEmpty() }
            ?: t.startDate.takeIf { it.isNotEmpty() }
            ?: t.dueDate.takeIf { it.isNotEmpty() }
            ?: Dates.today()
        // A null monthDays keeps the previous month days, while an empty list clears them.
        val md = monthDays ?: prev?.monthDays ?: emptyList()
        // Normalizing here means a weekly rule saved without weekdays gets today's weekday.
        return normalize(
            RepeatRule(
                freq = freq,
                interval = maxOf(1, interval),
                weekdays = weekdays,
                monthDays = md,
                anchorDate = anchorDate,
                endDate = endDate,
                doneDates = prev?.doneDates ?: emptyList(),
            )
        )
    }

    /** 卡片角标。 */
    fun badge(t: TaskEntity): String {
        if (!isRecurring(t)) return ""
        return "🔁 ${describe(t.repeat)}"
    }

    /** 结束日提示文案。 */
    fun endHint(t: TaskEntity, endDate: String): String =
        if (endDate.isEmpty()) "不限" else "至 $endDate 结束"
}
