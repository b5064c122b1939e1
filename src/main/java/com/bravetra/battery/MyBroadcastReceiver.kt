/*
 * Only intents whose action is exactly "DateChanged" reach showNotis, which redraws every
 * notification; any other action is ignored.
 */
package com.bravetra.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the midnight alarm that SettingsActivity.setDateChangeSchedule sets, so the date and
 * weekday icons are redrawn for the new day; showNotis sets the next alarm.
 */
class MyBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(act: Context, intent: Intent) {
        if (intent.action == "DateChanged") {
            SettingsActivity.showNotis(act)
        }
    }
}
