/*
 * Converts between yyyy-MM-dd date strings and LocalDate, and does day arithmetic, month
 * arithmetic and display labels on those strings, plus a few epoch-millisecond and ISO instant
 * helpers. Every string helper goes through parse. Input that does not parse falls back to a
 * per-method default: null, the input itself, 0, 1 or "".
 */
package com.dalrarel.todomanager.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * 纯日期运算，日期字符串格式为 yyyy-MM-dd。
 */
object Dates {
    private val F = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /** 周日..周六 */
    val WEEKDAY_PREFIX = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    fun today(): String = LocalDate.now().format(F)

    fun parse(s: String?): LocalDate? {
        if (s.isNullOrBlank()) return null
        return try {
            // Trimming and keeping the first 10 characters lets a full timestamp such as
            // "2025-05-28T10:00:00Z" parse by its date part.
            LocalDate.parse(s.trim().take(10), F)
        } catch (e: Throwable) {
            null
        }
    }

    fun fmt(d: LocalDate): String = d.format(F)

    fun addDays(s: String?, n: Long): String {
        // Unparseable input is returned unchanged, and null becomes "".
        val d = parse(s) ?: return s ?: ""
        return fmt(d.plusDays(n))
    }

    /** a - b，按天。解析不了按 0。 */
    fun diffDays(a: String?, b: String?): Long {
        val da = parse(a) ?: return 0
        val db = parse(b) ?: return 0
        // The result is a minus b, so diffDays("2025-05-28", "2025-05-25") is 3 and swapping the
        // arguments gives -3.
        return ChronoUnit.DAYS.between(db, da)
    }

    /** 星期几：0=周日 ... 6=周六 */
    fun weekday(s: String?): Int {
        // Unparseable input gives 0, the same value as Sunday.
        val d = parse(s) ?: return 0
        return d.dayOfWeek.value % 7 // 周日=7 -> 0
    }

    /**
     * Unparseable input falls back to day 1.
     */
    fun dayOfMonth(s: String?): Int = parse(s)?.dayOfMonth ?: 1

    /** 当前时间 ISO */
    fun isoNow(): String = Instant.now().toString()

    fun isoFromMs(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    fun nowMs(): Long = System.currentTimeMillis()

    fun isoToReadable(ms: Long): String {
        // Zero or negative milliseconds show a dash instead of a 1970 time.
        if (ms <= 0) return "—"
        val z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        return String.format("%04d-%02d-%02d %02d:%02d", z.year, z.monthValue, z.dayOfMonth, z.hour, z.minute)
    }

    /** 月加减，日号钳位到月末 */
    fun plusMonths(s: String?, n: Long): String {
        val d = parse(s) ?: return s ?: ""
        val first = d.plusMonths(n)
        val last = first.lengthOfMonth()
        // For 2025-01-31 plus 1 month, the target month has 28 days, so day = min(31, 28) = 28 and
        // the result is 2025-02-28.
        val day = minOf(d.dayOfMonth, last)
        return fmt(first.withDayOfMonth(day))
    }

    /** 今天/明天/昨天/N 天后/N 天前 */
    fun human(s: String?): String {
        val d = parse(s) ?: return ""
        val base = today()
        // The difference is the date minus today, so future dates are positive and past dates are
        // negative.
        val diff = diffDays(s, base)
        return when {
            diff == 0L -> "今天"
            diff == 1L -> "明天"
            diff == -1L -> "昨天"
            diff in 2..6 -> "${diff}天后"
            diff in -6..-2 -> "${-diff}天前"
            // Dates beyond a week away show MM-dd within the current year and yyyy-MM-dd
            // otherwise.
            d.year == LocalDate.now().year -> String.format("%02d-%02d", d.monthValue, d.dayOfMonth)
            else -> String.format("${d.year}-%02d-%02d", d.monthValue, d.dayOfMonth)
        }
    }

    /** "05-28 周三" */
    fun withWeekday(s: String?): String {
        val d = parse(s) ?: return ""
        val md = String.format("%02d-%02d", d.monthValue, d.dayOfMonth)
        // DayOfWeek runs from 1 for Monday to 7 for Sunday, and % 7 maps Sunday to index 0 of
        // WEEKDAY_PREFIX.
        val wd = WEEKDAY_PREFIX[d.dayOfWeek.value % 7]
        return "$md $wd"
    }
}
