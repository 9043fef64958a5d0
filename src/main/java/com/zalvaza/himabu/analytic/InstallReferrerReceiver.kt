/*
 * Re-posts the received install intent, wrapped in IntentHolder, on the default EventBus, where
 * AnalyticsManager handles it.
 */
package com.zalvaza.himabu.analytic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalvaza.himabu.event.IntentHolder
import de.greenrobot.event.EventBus

class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        EventBus.getDefault().post(IntentHolder(intent))
    }
}
