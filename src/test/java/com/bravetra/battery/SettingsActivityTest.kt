/*
 * Drives SettingsActivity and its static showNotis under Robolectric, and checks results only
 * through what the shadowed NotificationManager and AlarmManager recorded. Each test first stores
 * switch values in the default SharedPreferences with switchOn. It then builds the activity or
 * calls showNotis directly, and reads notifications back by id. Broadcast-driven paths, the
 * midnight alarm and the screen receivers, need the main looper idled before their effects can be
 * asserted.
 */
package com.bravetra.battery

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.fakes.RoboIntentSender
import java.util.Calendar

/** Robolectric leaves IntentSender.getCreatorPackage unanswered; a device answers with the PendingIntent's creator. */
@Implements(IntentSender::class)
class ShadowCreatorIntentSender {
    /**
     * Robolectric fills this with the IntentSender that the shadow stands behind.
     */
    @RealObject
    lateinit var sender: IntentSender

    /**
     * The cast assumes every IntentSender in these tests is a RoboIntentSender, so the answer is
     * the package that created the wrapped PendingIntent.
     */
    @Implementation
    fun getCreatorPackage(): String? = (sender as RoboIntentSender).pendingIntent.creatorPackage
}

/**
 * The Config line installs the creator-package shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCreatorIntentSender::class])
class SettingsActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am = app.getSystemService(AlarmManager::class.java)!!

    private fun switchOn(vararg keys: String) {
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        keys.forEach { edit.putBoolean(it, true) }
        // commit writes synchronously, so showNotis or the activity sees the values at once.
        edit.commit()
    }

    private fun noti(id: Int): Notification? = nm.getNotification(id)

    /**
     * The infix and binds tighter than !=, so this tests (flags and FLAG_ONGOING_EVENT) != 0; it
     * throws if notification id was never posted.
     */
    private fun isOngoing(id: Int) = noti(id)!!.flags and Notification.FLAG_ONGOING_EVENT != 0

    private fun setAlarmClock(trigger: Long) {
        // The same PendingIntent serves as the alarm's show intent and as its operation; request
        // code 5 and flags 0 carry no meaning here.
        val show = PendingIntent.getActivity(app, 5, Intent(app, SettingsActivity::class.java), 0)
        am.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, show), show)
    }

    @Test
    fun openingShowsSwitchesMakesChannelsAndDrawsStoredSwitches() {
        switchOn("SETTING_DATE_FLAG")
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val act = controller.get()

        val fragment = act.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val keys = (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it).key }
        assertEquals(listOf("SETTING_NEXT_ALARM_FLAG", "SETTING_DATE_FLAG", "SETTING_WEEKDAY_FLAG", "SETTING_NOTI_ONGOING_FLAG"), keys)
        assertEquals(setOf(CHANNEL_NEXT_ALARM, CHANNEL_DATE, CHANNEL_WEEKDAY), nm.notificationChannels.map { it.id }.toSet())
        assertNotNull(noti(NOTI_DATE))
        // Only the date switch was stored, so no weekday notification is drawn.
        assertNull(noti(NOTI_WEEKDAY))

        // A tap stores the toggled switch, then redraws: on posts, off removes.
        val weekday = fragment.findPreference<SwitchPreferenceCompat>("SETTING_WEEKDAY_FLAG")!!
        weekday.performClick()
        assertTrue(weekday.isChecked)
        assertNotNull(noti(NOTI_WEEKDAY))
        weekday.performClick()
        assertNull(noti(NOTI_WEEKDAY))
        assertNotNull(noti(NOTI_DATE))

        // Rotation recreates the screen, and the fragment manager restores the switches.
        val again = controller.recreate().get().supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertFalse(again.findPreference<SwitchPreferenceCompat>("SETTING_WEEKDAY_FLAG")!!.isChecked)
    }

    @Test
    fun nextAlarmShowsTheAlarmTimeAndItsAppOrNothing() {
        switchOn("SETTING_NEXT_ALARM_FLAG")
        SettingsActivity.showNotis(app)
        // No alarm clock is set yet, so the next-alarm notification is left out rather than posted
        // empty.
        assertNull(noti(NOTI_NEXT_ALARM))

        val cal = Calendar.getInstance()
        // Seconds stay at their current value; the title shows only hours and minutes.
        cal.add(Calendar.DATE, 1)
        cal.set(Calendar.HOUR_OF_DAY, 7)
        cal.set(Calendar.MINUTE, 5)
        setAlarmClock(cal.timeInMillis)
        SettingsActivity.showNotis(app)
        val title = noti(NOTI_NEXT_ALARM)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        // Calendar.MONTH counts from 0, so March gives 2 + 1 = 03.
        val day = String.format("%02d월 %02d일", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        assertEquals("$day 07시 05분 (\"상태바 알림\" 에서 설정)", title)
        assertEquals(CHANNEL_NEXT_ALARM, noti(NOTI_NEXT_ALARM)!!.channelId)
        assertEquals(R.drawable.ic_alarm_icon, noti(NOTI_NEXT_ALARM)!!.smallIcon.resId)
    }

    @Test
    fun dateAndWeekdayShowTodaysIconsAndFollowTheOngoingSwitch() {
        switchOn("SETTING_DATE_FLAG", "SETTING_WEEKDAY_FLAG")
        SettingsActivity.showNotis(app)

        val now = Calendar.getInstance()
        val date = noti(NOTI_DATE)!!
        assertEquals(CHANNEL_DATE, date.channelId)
        // The small icon is looked up by day of month, so on the 9th it must be the drawable named
        // ic_9.
        assertEquals(app.resources.getIdentifier("ic_" + now.get(Calendar.DAY_OF_MONTH), "drawable", app.packageName), date.smallIcon.resId)
        assertEquals(R.layout.noti, date.contentView.layoutId)
        val img = date.contentView.apply(app, FrameLayout(app)).findViewById<ImageView>(R.id.img)!!
        val icon = BitmapFactory.decodeResource(app.resources, date.smallIcon.resId)
        // The custom view's image must hold a bitmap the same size as the small icon.
        assertEquals(icon.width to icon.height, (img.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        val tap = shadowOf(date.contentIntent).savedIntent
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tap.action)
        assertEquals(app.packageName, tap.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        val weekdays = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
        val weekday = noti(NOTI_WEEKDAY)!!
        assertEquals(CHANNEL_WEEKDAY, weekday.channelId)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Wednesday is 4, which gives index 3, "wed" and
        // the drawable ic_wed.
        assertEquals(app.resources.getIdentifier("ic_" + weekdays[now.get(Calendar.DAY_OF_WEEK) - 1], "drawable", app.packageName), weekday.smallIcon.resId)
        // The ongoing switch is still off, so the notification can be swiped away.
        assertFalse(isOngoing(NOTI_DATE))

        switchOn("SETTING_NOTI_ONGOING_FLAG")
        SettingsActivity.showNotis(app)
        assertTrue(isOngoing(NOTI_DATE))
        assertTrue(isOngoing(NOTI_WEEKDAY))
    }

    @Test
    fun midnightAlarmIsReplacedAndRedrawsWhenItFires() {
        SettingsActivity.showNotis(app)
        // A second call must replace the first midnight alarm rather than add one, as the size
        // check below expects.
        SettingsActivity.showNotis(app)

        val alarms = shadowOf(am).scheduledAlarms
        assertEquals(1, alarms.size)
        val midnight = Calendar.getInstance()
        midnight.add(Calendar.DATE, 1)
        midnight.set(Calendar.HOUR_OF_DAY, 0)
        midnight.set(Calendar.MINUTE, 0)
        midnight.set(Calendar.SECOND, 0)
        midnight.set(Calendar.MILLISECOND, 0)
        assertEquals(AlarmManager.RTC, alarms[0].type)
        assertEquals(midnight.timeInMillis, alarms[0].triggerAtTime)
        val broadcast = shadowOf(alarms[0].operation).savedIntent
        assertEquals(MyBroadcastReceiver::class.java.name, broadcast.component!!.className)
        assertEquals("DateChanged", broadcast.action)

        // The date switch is turned on only after the alarm was set, so the notification can
        // appear only through the receiver's redraw.
        switchOn("SETTING_DATE_FLAG")
        assertNull(noti(NOTI_DATE))
        shadowOf(am).fireAlarm(alarms[0])
        // fireAlarm delivers the broadcast, and the idle runs MyBroadcastReceiver on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(noti(NOTI_DATE))
    }

    @Test
    fun screenOffRemovesDateAndWeekdayAndUnlockDrawsThemAgain() {
        switchOn("SETTING_NEXT_ALARM_FLAG", "SETTING_DATE_FLAG", "SETTING_WEEKDAY_FLAG")
        // 3600_000 ms puts the alarm clock one hour ahead.
        setAlarmClock(System.currentTimeMillis() + 3600_000)
        Robolectric.buildActivity(SettingsActivity::class.java).setup()

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(noti(NOTI_DATE))
        assertNull(noti(NOTI_WEEKDAY))
        // Only date and weekday are removed when the screen turns off, so the next-alarm
        // notification stays.
        assertNotNull(noti(NOTI_NEXT_ALARM))

        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(noti(NOTI_DATE))
        assertNotNull(noti(NOTI_WEEKDAY))
    }
}
