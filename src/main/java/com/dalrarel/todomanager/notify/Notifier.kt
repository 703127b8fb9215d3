/*
 * Posts local reminder notifications on Android. show first calls ensureChannel, then checks
 * canNotify, then builds a notification that opens MainActivity and routes it to the sound channel
 * or the silent channel according to withSound. ensureChannel creates each channel only when it is
 * missing and removes the legacy channel. Failures while deleting that channel or posting a
 * notification are logged rather than thrown, so callers never see an exception from them.
 */
package com.dalrarel.todomanager.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.dalrarel.todomanager.MainActivity
import com.dalrarel.todomanager.R

/** 本地通知：渠道 + 权限判断 + 发通知。
 *
 *  - 有声提醒 → 渠道 todo_reminder_v2（默认通知提示音 + 振动）
 *  - 静默提醒 → 渠道 todo_reminder_silent_v2（无声音，仍振动）
 *  - 旧渠道 todo_reminder 在 ensureChannel 时删除。
 */
object Notifier {
    private const val TAG = "Notifier"

    /** 旧提醒渠道，会被删除。 */
    private const val CHANNEL_ID_LEGACY = "todo_reminder"
    private const val CHANNEL_NAME = "待办提醒"

    /** 静默渠道 —— 不出声、状态栏仍显示。 */
    const val CHANNEL_ID_SILENT = "todo_reminder_silent_v2"
    private const val CHANNEL_NAME_SILENT = "待办提醒（静音）"

    /**
     * 有声提醒渠道。
     */
    const val CHANNEL_ID = "todo_reminder_v2"

    /**
     * 建渠道（已存在则跳过），并删除旧渠道。删除失败只打日志。
     */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 建有声渠道：不存在时创建，使用默认通知提示音
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            ch.description = "任务到点提醒（带提示音）"
            ch.enableVibration(true)
            // A sound is set only when the system returns a default notification URI.
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)?.let { defaultUri ->
                ch.setSound(
                    defaultUri,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build(),
                )
            }
            nm.createNotificationChannel(ch)
        }

        // 建静默渠道
        if (nm.getNotificationChannel(CHANNEL_ID_SILENT) == null) {
            val silent = NotificationChannel(
                CHANNEL_ID_SILENT,
                CHANNEL_NAME_SILENT,
                NotificationManager.IMPORTANCE_HIGH,
            )
            silent.description = "任务到点提醒（不发声音）"
            silent.enableVibration(true)
            // A null sound with null attributes silences the channel, while vibration stays
            // enabled.
            silent.setSound(null, null)
            nm.createNotificationChannel(silent)
        }

        // 删除旧渠道（与新渠道 id 不同，不影响使用）
        try {
            nm.deleteNotificationChannel(CHANNEL_ID_LEGACY)
        } catch (t: Throwable) {
            Log.w(TAG, "删除旧提醒渠道失败（不影响使用）", t)
        }
    }

    /** 是否允许发通知（Android 13+ 需 POST_NOTIFICATIONS 权限）。 */
    fun canNotify(ctx: Context): Boolean {
        // Below Android 13 there is no runtime notification permission, so posting is always
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 弹一条通知。发送失败只打日志。
     *
     * @param withSound  true（默认） → 用带提示音渠道 [CHANNEL_ID]
     *                   false → 用静默渠道 [CHANNEL_ID_SILENT]
     */
    fun show(ctx: Context, id: Int, title: String, text: String, withSound: Boolean = true) {
        // 每次发通知前确保渠道存在
        ensureChannel(ctx)
        // Channels are created before this check, so they exist even when posting is skipped.
        if (!canNotify(ctx)) {
            Log.w(TAG, "通知权限未授予，跳过发送（id=$id）")
            return
        }
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is needed when ctx is not an activity, and CLEAR_TOP removes activities
            // above an existing MainActivity so that instance comes to the front.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using id as the request code gives each notification its own PendingIntent;
        // UPDATE_CURRENT refreshes one that already exists, and IMMUTABLE is required from Android
        // 12.
        val pi = PendingIntent.getActivity(
            ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val channelId = if (withSound) CHANNEL_ID else CHANNEL_ID_SILENT
        // The channel's importance governs newer devices, and PRIORITY_HIGH plays that role on
        // older ones. BigTextStyle shows the full text when expanded, and auto-cancel dismisses
        // the notification on tap.
        val notif = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            // Posting with an id already in use replaces the earlier notification with that id.
            NotificationManagerCompat.from(ctx).notify(id, notif)
        } catch (t: Throwable) {
            Log.w(TAG, "发送通知失败（id=$id, channel=$channelId）", t)
        }
    }
}
