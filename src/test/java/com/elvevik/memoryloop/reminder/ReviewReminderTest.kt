/*
 * Robolectric tests for the daily review reminder. The first test checks that app start schedules
 * one repeating alarm, and that the settings switch cancels it and then schedules it again at
 * local 8:30, whether that time today is still ahead or already past. The second test broadcasts
 * to the receiver and expects a notification only once a memory is due. Because the reminder work
 * runs in main-thread coroutines, both tests keep idling the main looper while they poll.
 */
package com.elvevik.memoryloop.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.CleanState
import com.elvevik.memoryloop.ui.SettingsViewModel
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** 每日 8:30 复习提醒：启动与开关排好/取消闹钟；闹钟到点有到期记忆才发通知。 */
@RunWith(AndroidJUnit4::class)
class ReviewReminderTest {
    @get:Rule val clean = CleanState()
    private val app get() = clean.app

    /** 提醒在主线程协程里等 DataStore / Room：边跑主线程消息边等。 */
    private fun idleUntil(ok: () -> Boolean) {
        // Polls with a 5-second deadline. Each pass runs pending main-looper messages, then sleeps
        // 10 ms so storage work on other threads can finish.
        val end = System.currentTimeMillis() + 5_000
        while (!ok()) {
            assertTrue("超时", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** 让此刻的本地时间落在 hour 点钟的时区（本地 8:30 之前 / 之后两种情况）。 */
    private fun zoneAt(hour: Int): TimeZone {
        // Whole hours since the epoch, mod 24, give the current UTC hour.
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // The mod result is 0..23, and values above 14 are shifted down, so the offset falls in
        // -9..14. For example, at UTC 20 with hour 6: (6-20).mod(24) = 10, which gives UTC+10.
        // With hour 12: -8.mod(24) = 16, which becomes -8.
        val off = (hour - utcHour).mod(24).let { if (it > 14) it - 24 else it }
        return SimpleTimeZone(off * 3_600_000, "UTC$off")
    }

    @Test
    fun appStartAndSwitchScheduleOrCancelTheDailyAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Waits for the alarm scheduled at start-up, so that the first disable below shows up as
        // the list emptying.
        idleUntil { alarms.scheduledAlarms.isNotEmpty() }  // 启动时默认开
        val vm = SettingsViewModel(app)
        val saved = TimeZone.getDefault()
        try {
            for (hour in listOf(6, 12)) {  // 今天的 8:30 未到 / 已过
                // The switch is turned off and on so the alarm is rebuilt under this zone, which
                // Calendar.getInstance below also reads.
                TimeZone.setDefault(zoneAt(hour))
                vm.setReminderEnabled(false)
                idleUntil { alarms.scheduledAlarms.isEmpty() }
                vm.setReminderEnabled(true)
                idleUntil { alarms.scheduledAlarms.isNotEmpty() }
                // single() requires that re-enabling replaces the alarm rather than adding a
                // second one.
                val alarm = alarms.scheduledAlarms.single()
                val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
                assertEquals(listOf(8, 30, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)))
                // At local 6:xx the trigger is about 2 hours ahead, and at 12:xx it is about 20
                // hours ahead. Both cases fall in 1 ms to one day.
                assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
            }
        } finally {
            // Restores the JVM default zone so other tests see the real one.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun receiverNotifiesOnlyWhenMemoriesAreDue() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val fire = { app.sendBroadcast(Intent(app, ReviewReminderReceiver::class.java)) }
        val repo = app.memoryRepo
        // runBlocking returns the last call's result, so m is the second memory.
        val m = runBlocking { repo.addMemory("周五交数据库作业"); repo.addMemory("用户喜欢乌龙茶") }
        fire()
        // A fixed number of passes is used here because the expected result is no notification,
        // which gives nothing to poll for.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(0, nm.allNotifications.size)  // 新记忆明天才到期
        // Only m is snoozed by -1, so exactly one memory is due and the text reports 1.
        runBlocking { repo.snooze(m.id, -1) }
        fire()
        idleUntil { nm.allNotifications.isNotEmpty() }
        assertEquals("有 1 条记忆到期待复习", nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
