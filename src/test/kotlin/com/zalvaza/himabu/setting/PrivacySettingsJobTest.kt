package com.zalvaza.himabu.setting

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.chat.activity.ChatDetailActivity
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import com.zalvaza.himabu.setting.activity.AnalysisSettingActivity
import com.zalvaza.himabu.setting.activity.PrivacySettingActivity
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric

/** L2: each privacy switch round-trips to the server; the analysis opt-out is reached from a chat's details. */
class PrivacySettingsJobTest : AppTest() {

    private fun toggle(screen: android.app.Activity, title: Int) = tap(settingRow(screen, title)!!.findViewById(R.id.switchSwitch))

    @Test
    fun privacySwitchesRoundTripAndTheFootprintSwitchIsForVipOnly() {
        val (me, token) = server.createAccount("Som", "device-privacy")
        get<AccountManager>().login(me.id, token)
        val account = openAccountSettingsFromHome()
        tapSettingRow(account, R.string.privacy_setting_title)
        val privacy = opened(PrivacySettingActivity::class.java)
        assertNull(settingRow(privacy.get(), R.string.privacy_footprint_setting_title))

        toggle(privacy.get(), R.string.privacy_call)
        awaitUntil { !me.phoneOn && get<AccountManager>().currentUser?.phoneOn == false }
        toggle(privacy.get(), R.string.privacy_chat_required_id_check)
        awaitUntil { me.chatRequiredIdCheck }
        toggle(privacy.get(), R.string.privacy_mutual_chat)
        awaitUntil { me.mutualChat }
        toggle(privacy.get(), R.string.privacy_follow)
        awaitUntil { me.isPrivate }

        get<PaymentInteractor>().sendPayment("subscribe", "privacy-token", get<HimabuConfig>().vipSkuId, "signature", "order").blockingGet()
        privacy.pause().resume()
        awaitUntil { settingRow(privacy.get(), R.string.privacy_footprint_setting_title) != null }
        toggle(privacy.get(), R.string.privacy_footprint_setting_title)
        awaitUntil { server.content.settings[me.id]?.get("vip_invisible_footprint") == true }
    }

    @Test
    fun analysisOptOutFromAChatsDetailsReachesTheServer() {
        val (me, token) = server.createAccount("Fon", "device-analysis")
        get<AccountManager>().login(me.id, token)
        val (friend, _) = server.createAccount("Mint", "device-analysis-friend")
        server.createChatRoom(me.id, friend.id)
        val room = get<HimabuApi>().getAllChatRooms().blockingGet().chatRooms.single()
        val home = launch(MainActivity::class.java)

        ChatDetailActivity.start(home, room)
        val details = opened(ChatDetailActivity::class.java).get()
        click(details.findViewById(R.id.buttonChatAnalysis))
        val analysis = opened(AnalysisSettingActivity::class.java).get()
        awaitUntil { settingRow(analysis, R.string.setting_title_analysis_policy_switch) != null }
        toggle(analysis, R.string.setting_title_analysis_policy_switch)
        awaitUntil { server.content.settings[me.id]?.get("privacy_mode") == true }
    }
}
