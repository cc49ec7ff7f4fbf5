package com.elvevik.memoryloop.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elvevik.memoryloop.MainActivity
import com.elvevik.memoryloop.MemoryLoopApp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** 复习提醒闹钟到点：有到期记忆就发一条系统通知，点开回到 App。 */
class ReviewReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as MemoryLoopApp
        // goAsync keeps the broadcast alive until the due count is back from the database.
        val pending = goAsync()
        MainScope().launch {
            try {
                val n = app.memoryRepo.dueMemories().size
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // 没有到期的不打扰；没有通知权限（Android 13+ 未授权）时也不发
                if (n == 0 || !nm.areNotificationsEnabled()) return@launch
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "复习提醒", NotificationManager.IMPORTANCE_DEFAULT)
                )
                val open = PendingIntent.getActivity(
                    app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
                )
                nm.notify(
                    NOTIFICATION_ID,
                    Notification.Builder(app, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle("复习提醒")
                        .setContentText("有 $n 条记忆到期待复习")
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build()
                )
            } finally {
                // Null when onReceive is called directly rather than through a broadcast.
                pending?.finish()
            }
        }
    }

    private companion object {
        const val CHANNEL_ID = "review_reminder"
        const val NOTIFICATION_ID = 1
    }
}
