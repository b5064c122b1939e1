/*
 * Sets one alarm clock on the device before the activity starts, lets setup run the real start-up,
 * and replays switch taps through the rows of the preference list. It then reads back the
 * switches, the active notifications and the drawn window. Each tap is followed by a main-looper
 * idle, so its stored value and notification redraw finish before the next tap or the report.
 */
package com.bravetra.battery

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.AlarmClock
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start command of README.md, not a test: Robolectric, the app's host, builds SettingsActivity
 * through its whole start-up and taps the switches that -Dkeys names (comma-separated, in order) as a
 * user would. Then it prints each switch and each notification posted, and saves the screen as
 * target/screen.png. The device holds one alarm clock, tomorrow at 07:00, set by no app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val tomorrow = YCalendar()
        tomorrow.addDate(1)
        tomorrow.setHMS(7, 0, 0)
        // The controller is only built here and set up on a later line, so the alarm clock already
        // exists when start-up draws the notifications.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java)
        val alarm = PendingIntent.getActivity(controller.get(), 7, Intent(AlarmClock.ACTION_SHOW_ALARMS), 0)
        controller.get().getSystemService(AlarmManager::class.java)!!
            .setAlarmClock(AlarmManager.AlarmClockInfo(tomorrow.timeInMillis, null), alarm)
        val act = controller.setup().get()

        val fragment = act.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val list = fragment.listView
        // With no -Dkeys the default "" splits into one blank entry that the filter drops, so
        // nothing is tapped; -Dkeys=SETTING_DATE_FLAG,SETTING_WEEKDAY_FLAG taps two rows in that
        // order.
        for (key in System.getProperty("keys", "").split(',').filter { it.isNotBlank() }) {
            val pos = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
            // findViewHolderForAdapterPosition is non-null only for a laid-out row, so a key not
            // shown on screen fails here.
            list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        val screen = fragment.preferenceScreen
        for (i in 0 until screen.preferenceCount) {
            // The cast assumes every preference on the screen is a switch.
            val p = screen.getPreference(i) as SwitchPreferenceCompat
            println("switch ${p.key} \"${p.title}\": " + if (p.isChecked) "on" else "off")
        }
        for (sbn in act.getSystemService(NotificationManager::class.java)!!.activeNotifications.sortedBy { it.id }) {
            val n = sbn.notification
            // Notifications without a title are drawn from their custom content view, so the text
            // comes from that view's txt field.
            val text = n.extras.getCharSequence(Notification.EXTRA_TITLE)
                ?: n.contentView.apply(act.applicationContext, FrameLayout(act)).findViewById<TextView>(R.id.txt)!!.text
            // As in the test helper, and binds tighter than !=, so this is (flags and
            // FLAG_ONGOING_EVENT) != 0.
            val ongoing = n.flags and Notification.FLAG_ONGOING_EVENT != 0
            println("notification ${sbn.id} channel \"${n.channelId}\" text \"$text\" icon " +
                act.resources.getResourceEntryName(n.smallIcon.resId) + " ongoing $ongoing")
        }

        val decor = act.window.decorView
        // The decor size is known only after setup has laid out the window; the class's NATIVE
        // graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // FileOutputStream fails if the target directory does not exist; use closes the stream
        // even if compress throws.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: target/screen.png")
    }
}
