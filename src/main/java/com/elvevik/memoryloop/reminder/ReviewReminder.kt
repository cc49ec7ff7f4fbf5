package com.elvevik.memoryloop.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.elvevik.memoryloop.MemoryLoopApp
import java.util.Calendar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 每日 8:30 复习提醒：按开关排好或取消闹钟。 */
object ReviewReminder {
    private val scope = MainScope()

    /**
     * Returns at once; the stored switch is read in a coroutine, so onCreate can call this too.
     * On: a daily inexact alarm from the next local 8:30. Off: the alarm is cancelled.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext as MemoryLoopApp
        scope.launch {
            val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // One fixed PendingIntent, so setting again replaces the alarm and cancel finds it.
            val pi = PendingIntent.getBroadcast(
                app, 0, Intent(app, ReviewReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            if (!app.settingsRepo.reminderEnabled.first()) return@launch am.cancel(pi)
            // 下一个本地 8:30，今天已过就排到明天
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 30)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.timeInMillis, AlarmManager.INTERVAL_DAY, pi)
        }
    }
}
