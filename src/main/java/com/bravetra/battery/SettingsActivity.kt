/*
 * Shows up to three status-bar notifications (the next system alarm, a weekday icon and a
 * day-of-month icon) and a settings screen whose switches turn each one on or off. Every refresh
 * goes through showNotis, which cancels each notification, re-posts it only if its switch is on,
 * and schedules a broadcast for the next midnight. Refreshes come from the fragment's resume and
 * switch clicks, and from the shared receiver when the user unlocks the device. When the screen
 * turns off, the receiver removes the date and weekday notifications but leaves the alarm one. All
 * settings are read from the default SharedPreferences, keyed by the preference keys in
 * root_preferences.
 */
package com.bravetra.battery

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.Settings
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat

/**
 * Fixed notification ids, so each re-post replaces the earlier notification of the same kind and
 * each cancel removes exactly that kind.
 */
const val NOTI_DATE = 1002
const val NOTI_WEEKDAY = 1003
const val NOTI_NEXT_ALARM = 1001

/**
 * Each string serves as both the channel id and the channel name shown to the user, and the two
 * icon notifications also use theirs as their visible text.
 */
const val CHANNEL_NEXT_ALARM = "다음 알람"
const val CHANNEL_WEEKDAY = "상태바 요일"
const val CHANNEL_DATE = "상태바 날짜"

/**
 * Runs only while the activity has it registered. Exceptions are swallowed, so a failed refresh
 * leaves the notifications as they were.
 */
val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(act: Context, intent: Intent) {
        try {
            when (intent.action) {
                Intent.ACTION_USER_PRESENT -> SettingsActivity.showNotis(act)
                Intent.ACTION_SCREEN_OFF -> {
                    NotificationManagerCompat.from(act).cancel(NOTI_DATE)
                    NotificationManagerCompat.from(act).cancel(NOTI_WEEKDAY)
                }
            }
        } catch (e: Exception) {
        }
    }
}

class SettingsActivity : AppCompatActivity() {

    /**
     * A broadcast for either of these actions reaches the receiver only while it is registered at
     * run time. Any failure during registration is ignored, and the screen still opens.
     */
    fun registerReceiver() {
        try {
            val iF = IntentFilter()
            iF.addAction(Intent.ACTION_USER_PRESENT)
            iF.addAction(Intent.ACTION_SCREEN_OFF)
            this.registerReceiver(mReceiver, iF)
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()

        // The receiver is registered before the channels are created, but a refresh it triggers
        // would also wait for the main thread, and onCreate runs there.
        registerReceiver()
        // Only the alarm channel passes true, so its notifications stay visible on the lock screen
        // while the date and weekday channels are hidden there.
        createNotificationChannel(this, CHANNEL_NEXT_ALARM, CHANNEL_NEXT_ALARM, "다음 알람을 표시합니다", true)
        createNotificationChannel(this, CHANNEL_DATE, CHANNEL_DATE, "상태바에 날짜를 표시합니다", false)
        createNotificationChannel(this, CHANNEL_WEEKDAY, CHANNEL_WEEKDAY, "상태바에 요일을 표시합니다", false)
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * catch absorbs. For example, this happens if registerReceiver failed earlier.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(mReceiver)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Prints each installed application's package, label, source directory and launch intent to
     * standard output.
     */
    private fun showPackageList() {
        val pm = packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        for (packageInfo in packages) {
            println("----- ")
            println("----- Installed package :" + packageInfo.packageName)
            val applicationInformation = pm.getApplicationInfo(packageInfo.packageName, 0)
            println("----- App Name : " + pm.getApplicationLabel(applicationInformation))
            println("----- Source dir : " + packageInfo.sourceDir)
            println("-----  Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName))
        }
    }

    companion object {
        /**
         * Callers rely on this order: the three notifications are refreshed, and then the midnight
         * broadcast is re-armed, which keeps the date and weekday icons from going stale after the
         * day changes.
         */
        fun showNotis(act: Context) {
            showNextAlarmNoti(act)
            showWeekdayNoti(act)
            showDateNoti(act)
            setDateChangeSchedule(act)
        }

        private fun getPref(act: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(act)
        }

        private fun getPrefFlag(act: Context, key: String): Boolean {
            return getPref(act).getBoolean(key, false)
        }

        /**
         * Cancels first and checks the switch second. A disabled switch therefore still removes
         * any notification already posted, and an enabled one is posted fresh.
         */
        private fun keepGoing(act: Context, settingKey: String, notiId: Int): Boolean {
            NotificationManagerCompat.from(act).cancel(notiId)
            return getPrefFlag(act, settingKey)
        }

        private fun showWeekdayNoti(act: Context) {
            if (!keepGoing(act, "SETTING_WEEKDAY_FLAG", NOTI_WEEKDAY)) return

            // Builds the custom layout: a tinted icon plus the channel name. Tapping the text
            // opens this settings screen, and tapping elsewhere in the notification uses the
            // content intent.
            val rmtV = RemoteViews(act.packageName, R.layout.noti)
            setRemoteViewImageFilter(act, rmtV, R.id.img, getWeekdayIcon(), getResourceColor(act, R.color.colorPrimary))
            rmtV.setTextViewText(R.id.txt, CHANNEL_WEEKDAY)
            rmtV.setOnClickPendingIntent(R.id.txt, getAppPendingIntent(act))

            val builder = NotificationCompat.Builder(act, CHANNEL_WEEKDAY)
                .setSmallIcon(getWeekdayIcon())
                .setContent(rmtV)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOngoing(getPrefFlag(act, "SETTING_NOTI_ONGOING_FLAG")).setShowWhen(false)
                .setContentIntent(getChannelPendingIntent(act, 101, CHANNEL_WEEKDAY))

            NotificationManagerCompat.from(act).notify(NOTI_WEEKDAY, builder.build())
        }

        private fun getWeekdayIcon(): Int {
            val now = YCalendar()

            // Values 2 through 7 pick the Monday to Saturday drawables. Every other value, 1
            // included, falls to the Sunday drawable.
            return when (now.dayOfWeek) {
                2 -> R.drawable.ic_mon
                3 -> R.drawable.ic_tue
                4 -> R.drawable.ic_wed
                5 -> R.drawable.ic_thu
                6 -> R.drawable.ic_fri
                7 -> R.drawable.ic_sat
                else -> R.drawable.ic_sun
            }
        }

        private fun showDateNoti(act: Context) {
            if (!keepGoing(act, "SETTING_DATE_FLAG", NOTI_DATE)) return

            val rmtV = RemoteViews(act.packageName, R.layout.noti)
            // Same construction as the weekday notification, with the day-of-month icon in place
            // of the weekday icon.
            setRemoteViewImageFilter(act, rmtV, R.id.img, getDateIcon(), getResourceColor(act, R.color.colorPrimary))
            rmtV.setTextViewText(R.id.txt, CHANNEL_DATE)
            rmtV.setOnClickPendingIntent(R.id.txt, getAppPendingIntent(act))

            val builder = NotificationCompat.Builder(act, CHANNEL_DATE)
                .setSmallIcon(getDateIcon())
                .setContent(rmtV)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOngoing(getPrefFlag(act, "SETTING_NOTI_ONGOING_FLAG")).setShowWhen(false)
                .setContentIntent(getChannelPendingIntent(act, 102, CHANNEL_DATE))

            NotificationManagerCompat.from(act).notify(NOTI_DATE, builder.build())
        }

        private fun getResourceColor(act: Context, rid: Int): Int {
            // On API 23 and above the platform call is used directly. Older versions go through
            // ContextCompat, which resolves the same color resource.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                act.getColor(rid)
            } else {
                ContextCompat.getColor(act, rid)
            }
        }

        /**
         * Decodes the drawable to a bitmap, tints it and sets it on the child view through its
         * setImageBitmap method. The status-bar small icon stays untinted.
         */
        private fun setRemoteViewImageFilter(act: Context, rmtV: RemoteViews, rmtVChild: Int, imgId: Int, color: Int) {
            val sourceBitmap = BitmapFactory.decodeResource(act.resources, imgId)
            val newBitmap = changeBitmapColor(sourceBitmap, color)
            rmtV.setBitmap(rmtVChild, "setImageBitmap", newBitmap)
        }

        // Tints a copy of the bitmap with the given color
        private fun changeBitmapColor(sourceBitmap: Bitmap, color: Int): Bitmap {
            // The copy is mutable and ARGB_8888, so it can back a Canvas. SRC_ATOP keeps each
            // pixel's alpha and replaces its color: a fully opaque pixel becomes the given color,
            // and a transparent one stays transparent.
            val resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val paint = Paint()
            paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            Canvas(resultBitmap).drawBitmap(resultBitmap, 0f, 0f, paint)
            return resultBitmap
        }

        private fun getDateIcon(): Int {
            val now = YCalendar()

            // Days 1 through 30 map to their own drawable. Any other value gives ic_31.
            return when (now.date) {
                1 -> R.drawable.ic_1
                2 -> R.drawable.ic_2
                3 -> R.drawable.ic_3
                4 -> R.drawable.ic_4
                5 -> R.drawable.ic_5
                6 -> R.drawable.ic_6
                7 -> R.drawable.ic_7
                8 -> R.drawable.ic_8
                9 -> R.drawable.ic_9
                10 -> R.drawable.ic_10
                11 -> R.drawable.ic_11
                12 -> R.drawable.ic_12
                13 -> R.drawable.ic_13
                14 -> R.drawable.ic_14
                15 -> R.drawable.ic_15
                16 -> R.drawable.ic_16
                17 -> R.drawable.ic_17
                18 -> R.drawable.ic_18
                19 -> R.drawable.ic_19
                20 -> R.drawable.ic_20
                21 -> R.drawable.ic_21
                22 -> R.drawable.ic_22
                23 -> R.drawable.ic_23
                24 -> R.drawable.ic_24
                25 -> R.drawable.ic_25
                26 -> R.drawable.ic_26
                27 -> R.drawable.ic_27
                28 -> R.drawable.ic_28
                29 -> R.drawable.ic_29
                30 -> R.drawable.ic_30
                else -> R.drawable.ic_31
            }
        }

        private fun showNextAlarmNoti(act: Context) {
            if (!keepGoing(act, "SETTING_NEXT_ALARM_FLAG", NOTI_NEXT_ALARM)) return

            // When no alarm is set, nextAlarmClock is null and the dereference throws. The catch
            // only logs it, and because keepGoing already cancelled the notification, none is
            // shown.
            try {
                val now = YCalendar()
                val am = act.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                now.timeInMillis = am.nextAlarmClock.triggerTime
                // The title combines the alarm's trigger time, formatted through YCalendar, with
                // the label of the app that set the alarm.
                val txt = now.format(now.dayStr + " HH시 " + now.minuteStr) + " (\"" + getAlarmAppName(act, am.nextAlarmClock) + "\" 에서 설정)"

                val builder = NotificationCompat.Builder(act, CHANNEL_NEXT_ALARM)
                    .setSmallIcon(R.drawable.ic_alarm_icon)
                    .setContentTitle(txt)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(getPrefFlag(act, "SETTING_NOTI_ONGOING_FLAG")).setShowWhen(false)
                    .setContentIntent(getAppPendingIntent(act))
                NotificationManagerCompat.from(act).notify(NOTI_NEXT_ALARM, builder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun getChannelPendingIntent(act: Context, reqCode: Int, channelId: String): PendingIntent {
            // From API 26 on, a tap opens this app's notification settings, where each channel can
            // be switched off. Earlier versions have no channels, so a tap opens this screen
            // instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, act.packageName)
                PendingIntent.getActivity(act, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                getAppPendingIntent(act)
            }
        }

        /**
         * Uses request code 0 with no flags, so every caller shares the same PendingIntent for
         * this launcher-style intent.
         */
        private fun getAppPendingIntent(act: Context): PendingIntent {
            val i = Intent(act, SettingsActivity::class.java)
            i.action = Intent.ACTION_MAIN
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            return PendingIntent.getActivity(act, 0, i, 0)
        }

        private fun setDateChangeSchedule(act: Context) {
            val am = act.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Targets the start of the next day. For example, a call at 15:30 on the 5th gives
            // 00:00:00 on the 6th.
            val nextDayCal = YCalendar()
            nextDayCal.addDate(1)
            nextDayCal.setHMS(0, 0, 0)
            val nextDayMilli = nextDayCal.timeInMillis

            val intent = Intent(act, MyBroadcastReceiver::class.java)
            intent.action = "DateChanged"

            // The intent and request code are the same on every call. Each call therefore yields
            // an equal PendingIntent, and set replaces the alarm scheduled earlier instead of
            // adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(act, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // RTC does not wake the device, so the broadcast may arrive only once the device is
            // next awake.
            am.set(AlarmManager.RTC, nextDayMilli, pendingIntent)
        }

        private fun getPackageLaunchIntent(act: Context, am: AlarmManager): PendingIntent? {
            // Takes the package that created the alarm's show intent. If there is no alarm or no
            // show intent, it falls back to the system's alarm list.
            val packageName = am.nextAlarmClock?.showIntent?.intentSender?.creatorPackage
            if (packageName != null) {
                val pm = act.packageManager
                val ai = pm.getLaunchIntentForPackage(packageName)
                ai?.action = Intent.ACTION_MAIN
                ai?.addCategory(Intent.CATEGORY_LAUNCHER)
                return PendingIntent.getActivity(act, 0, ai, 0)
            }
            return getSystemAlarmPendingIntent(act)
        }

        private fun getAlarmAppName(act: Context, nextAlarmClock: AlarmManager.AlarmClockInfo?): CharSequence {
            // If the package is missing or the lookup throws, the fixed fallback label is returned
            // in place of an app name.
            val packageName = nextAlarmClock?.showIntent?.intentSender?.creatorPackage ?: ""
            act.packageManager.getLaunchIntentForPackage(packageName)
            val applicationInfo = try {
                act.packageManager.getApplicationInfo(packageName, 0)
            } catch (e: Exception) {
                null
            }

            return if (applicationInfo != null) act.packageManager.getApplicationLabel(applicationInfo) else "기본 알람"
        }

        private fun getSystemAlarmPendingIntent(act: Context): PendingIntent? {
            return PendingIntent.getActivity(act, 0, Intent(AlarmClock.ACTION_SHOW_ALARMS), 0)
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        private fun createNotificationChannel(act: Context, channelId: String, channelName: String, channelDesc: String, lockScreenVisi: Boolean) {
            // The runtime check guards against older devices in case this is called below API 26.
            // NotificationChannel does not exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val manager = act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Creating a channel that already exists leaves the user's settings for it
                    // unchanged. This lets onCreate run this on every launch.
                    val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                    notificationChannel.description = channelDesc
                    notificationChannel.setShowBadge(false)
                    notificationChannel.lockscreenVisibility = if (lockScreenVisi) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_SECRET
                    manager.createNotificationChannel(notificationChannel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Refreshes whenever the screen comes to the front, which picks up changes such as a newly
         * set system alarm.
         */
        override fun onResume() {
            showNotis(requireContext())
            super.onResume()
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            setOnClickListener(findPreference<SwitchPreferenceCompat>("SETTING_NEXT_ALARM_FLAG"))
            setOnClickListener(findPreference<SwitchPreferenceCompat>("SETTING_DATE_FLAG"))
            setOnClickListener(findPreference<SwitchPreferenceCompat>("SETTING_WEEKDAY_FLAG"))
            setOnClickListener(findPreference<SwitchPreferenceCompat>("SETTING_NOTI_ONGOING_FLAG"))
        }

        private fun setOnClickListener(pr: Preference?) {
            // For a switch, the new checked value is saved before this listener runs. The refresh
            // therefore reads the state the user just chose. Returning true marks the click as
            // handled.
            pr?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    showNotis(requireContext())
                    return true
                }
            }
        }
    }
}
