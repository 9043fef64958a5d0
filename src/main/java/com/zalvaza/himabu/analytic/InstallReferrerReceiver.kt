package com.zalvaza.himabu.analytic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalvaza.himabu.event.IntentHolder
import f.a.a.c_2

class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The intent is passed on unchanged inside an IntentHolder, and no extras are read here.
        c_2.b().a(IntentHolder(intent))
    }
}
