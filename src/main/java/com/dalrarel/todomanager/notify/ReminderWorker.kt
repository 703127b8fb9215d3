/*
 * Posts notifications from a periodic WorkManager job: each run reads settings and task rows,
 * computes every candidate's reminder moment on its effective date, and notifies those whose
 * moment passed less than 20 minutes ago. Keys of the form id@date are checked against the
 * reminded set read at the start and are saved together after the loop. schedule and cancel both
 * act on one unique work name.
 */
package com.dalrarel.todomanager.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.data.TodoDatabase
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * 提醒轮询：每 15 分钟跑一次（WorkManager 周期任务最小间隔），
 * 在“触发时刻 ~ 触发后 20 分钟内”的窗口里弹出任务通知，
 * 每个任务每次计划只提醒一次（防重集合）。
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val store = SettingsStore(context)
        // first() takes a single snapshot of the settings, so remindedIds stays as read here for
        // the whole run.
        val prefs = store.flow.first()
        if (!prefs.notifyEnabled) return Result.success() // 用户主开关关闭

        val dao = TodoDatabase.get(context).dao()
        // 只取“开了提醒 + 有提醒时间 + 未删除”的候选
        val candidates = dao.tasksRaw().filter { it.deleted == 0 && it.reminder && it.dueTime.isNotEmpty() }
        if (candidates.isEmpty()) return Result.success()

        val now = LocalDateTime.now()
        val fired = ArrayList<String>()
        var seq = 0

        for (task in candidates) {
            val effDate = Recurrence.effectiveDate(task)
            if (effDate.isEmpty()) continue
            val date = Dates.parse(effDate) ?: continue
            // 解析“HH:mm”，异常格式直接跳过，不让一条坏数据卡住整个本轮提醒
            val time = runCatching { LocalTime.parse(task.dueTime.trim().take(5)) }
                .getOrNull() ?: continue
            // For dueTime "09:30" with reminderOffset 10, the trigger is 09:20, and the check
            // below notifies only from 09:20 up to but not including 09:40.
            val trigger = LocalDateTime.of(date, time).minusMinutes(task.reminderOffset.toLong()) // 实际提醒时刻（时间 − 提前分钟）

            // 仅当现在已到触发时刻、且距触发在 WINDOW_MINUTES 内才提醒（偶发晚到的在窗内补发，迟到太久则跳过）
            if (now.isBefore(trigger) || !now.isBefore(trigger.plusMinutes(WINDOW_MINUTES))) continue

            val key = "${task.id}@${effDate}" // 带日期 key：周期任务到新一发布计划也能再提醒一次
            if (key in prefs.remindedIds) continue

            // Masking the sign bit keeps the hash non-negative, the modulo keeps it below 90000,
            // and seq adds the number of notifications already posted in this run.
            val notifId = (task.id.hashCode() and 0x7fffffff) % 90000 + seq
            val title = "待办提醒 · ${task.title.ifEmpty { "未命名任务" }}"
            val text = buildString {
                // 说明的是任务本身，不是提醒：这里放计划日期和时间
                append("计划 ").append(effDate).append(" ").append(task.dueTime.trim().take(5))
                if (task.description.isNotEmpty()) append(" · ").append(task.description)
                if (Recurrence.isRecurring(task)) append(" · 🔁 ").append(Recurrence.describe(task.repeat))
            }
            Notifier.show(context, notifId, title, text, prefs.notifySound)
            fired += key
            seq++
        }

        // Keys are saved in one call, only after all notifications have been shown; a run that
        // posts nothing writes nothing.
        if (fired.isNotEmpty()) store.markReminded(fired)
        return Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "todo_reminder_poll"
        private const val WINDOW_MINUTES = 20L // 提醒触发容忍窗口（窗内补发）

        /** 启动周期提醒轮询（15 分钟一次） */
        fun schedule(ctx: Context) {
            // With KEEP, calling schedule again leaves an existing job under this name running
            // instead of replacing it and restarting its period.
            val req = PeriodicWorkRequestBuilder<ReminderWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}
