@file:JvmName("SettingsActivityKt")

package com.bravetra.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

const val NOTI_DATE = 1002
const val NOTI_WEEKDAY = 1003
const val NOTI_NEXT_ALARM = 1001

/**
 * Channel ids double as the names users see in system settings and as the notification text, so
 * renaming them creates new channels.
 */
const val CHANNEL_NEXT_ALARM = "다음 알람"
const val CHANNEL_WEEKDAY = "상태바 요일"
const val CHANNEL_DATE = "상태바 날짜"

/**
 * On unlock every notification is redrawn. On screen off only date and weekday are removed, so the
 * next-alarm one stays visible and the other two come back at the next unlock.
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
