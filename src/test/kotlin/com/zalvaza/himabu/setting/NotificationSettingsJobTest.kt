package com.zalvaza.himabu.setting

import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.setting.activity.NotificationSettingActivity
import com.zalvaza.himabu.setting.activity.SoundSettingActivity
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import stubserver.settingOf

/** I4: the notification switches round-trip to the server; the sound chosen in the picker is stored by the server. */
class NotificationSettingsJobTest : AppTest() {

    @Test
    fun aSwitchRoundTripsAndTheChosenSoundIsStored() {
        val (me, token) = server.createAccount("Praew", "device-sound")
        get<AccountManager>().login(me.id, token)
        tapSettingRow(openAccountSettingsFromHome(), R.string.notification_setting_title)
        val settings = opened(NotificationSettingActivity::class.java).get()
        val likeRow = { settingRow(settings, R.string.notification_when_like) }
        awaitUntil { likeRow() != null }
        tap(likeRow()!!.findViewById(R.id.switchSwitch))
        awaitUntil { !server.settingOf(me, "like") }

        // From Android O the list builds no sound row (channels own the sound): the picker opens as that row opens it.
        val picker = Robolectric.buildActivity(SoundSettingActivity::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        click(list.findViewHolderForAdapterPosition(SoundSettingActivity.Ringtone.Nya.ordinal)!!.itemView)
        tapMenuItem(picker, R.string.common_ok)
        awaitUntil { server.content.notificationSounds[me.id] == "nya.caf" }
    }
}
