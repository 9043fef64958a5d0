/*
 * Checks the launcher icon setting through the launcher entries the package manager resolves for
 * this package, each read as the alias name and the activity it targets. A VIP user applying an
 * icon row leaves only that row's alias as a launcher entry. A user without VIP finds the normal
 * alias restored when the screen opens and gets the VIP alert on applying.
 */
package com.zalvaza.himabu.setting

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.AppIconSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** K3: a VIP user changes the launcher icon; the manifest's launcher aliases all open MainActivity. */
class AppIconJobTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The launcher entries the package shows now: (alias, the activity it opens). */
    private fun launcherEntries() = app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
    ).map { it.activityInfo.name to it.activityInfo.targetActivity }

    /**
     * Creates an account with this email and a fixed password, then logs in by email and waits for
     * the result.
     */
    private fun login(email: String) {
        server.createAccount("Fah", "device-icon", email, "secret1")
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
    }

    /**
     * The apply button of the icon list's item at [row]; throws if that row is not bound.
     */
    private fun applyButton(screen: AppIconSettingActivity, row: Int): Button =
        screen.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!
            .itemView.findViewById(R.id.buttonApply)

    @Test
    fun aVipUserAppliesAnIconAndOnlyItsAliasIsLeftEnabled() {
        // Before any change only the normal alias is a launcher entry, and it targets
        // MainActivity.
        assertEquals(listOf("com.zalvaza.himabu.launcher_normal" to MainActivity::class.java.name), launcherEntries())
        login("icon1@example.com")
        get<PaymentInteractor>().sendPayment("subscribe", "icon-token", get<HimabuConfig>().vipSkuId, "signature", "order").blockingGet()

        val screen = launch(AppIconSettingActivity::class.java)
        // Applies row 2, then runs 3 seconds of posted work on the main looper before the checks.
        click(applyButton(screen, 2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // Row 2 maps to launcher_vip_2, now the only launcher entry, and the row's button reads
        // applied.
        assertEquals(listOf("com.zalvaza.himabu.launcher_vip_2" to MainActivity::class.java.name), launcherEntries())
        assertEquals(screen.getString(R.string.common_applied), applyButton(screen, 2).text)
    }

    @Test
    fun aUserWhoIsNotVipIsResetToTheNormalIconAndShownTheVipAlert() {
        val vip3 = ComponentName(app, "com.zalvaza.himabu.launcher_vip_3")
        // Enables the vip 3 alias before a user without VIP logs in.
        app.packageManager.setComponentEnabledSetting(vip3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        login("icon2@example.com")

        val screen = launch(AppIconSettingActivity::class.java)
        // Opening the screen has already put the normal alias back as the only launcher entry.
        assertEquals(listOf("com.zalvaza.himabu.launcher_normal" to MainActivity::class.java.name), launcherEntries())
        // Applying row 3 shows the VIP feature alert and leaves the normal alias in place.
        click(applyButton(screen, 3))

        assertEquals(screen.getString(R.string.vip_alert_feature_title),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(ViewIdResources.textAlertTitle).text)
        assertEquals(listOf("com.zalvaza.himabu.launcher_normal" to MainActivity::class.java.name), launcherEntries())
    }
}
