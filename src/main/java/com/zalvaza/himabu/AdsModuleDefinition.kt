/*
 * Registers the advertising Koin definitions: one AdsConfig chosen by build flavor, one AdManager
 * built with that config, and a factory that builds an InFeedAdManager for each Activity. The
 * factory needs the Activity passed as a lookup parameter and reads the AdsConfig single.
 */
package com.zalvaza.himabu

import android.app.Activity
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.AdsConfig
import com.zalvaza.himabu.util.isDarkMode
import jp.bralevio.android.ads.banner.InFeedAdManager
import jp.bralevio.android.utils.view.screenSize
import org.koin.dsl.context.ModuleDefinition

val AdsModuleDefinition: ModuleDefinition.() -> Unit = {

    single {
        // The thai flavor gets the support ad configuration (releaseConfig, without Five); every
        // other flavor uses the default one (debugConfig, with Five).
        if (BuildConfig.FLAVOR == "thai") {
            AdsConfig.releaseConfig
        } else {
            AdsConfig.debugConfig
        }
    }

    single {
        AdManager(
            context = get(),
            config = get(),
            prefs = get(),
            account = get()
        )
    }

    factory { (activity: Activity) ->
        val adsConfig: AdsConfig = get()

        val darkMode = activity.resources.isDarkMode
        // The slot id follows the Activity's current dark-mode setting when the factory runs.
        val slotId = if (darkMode) adsConfig.fiveInFeedAdSlotIdDarkMode else adsConfig.fiveInFeedAdSlotId

        // layoutType is the screen width minus the margin on both sides. For example, a 1080 px
        // width with a 16 px margin gives 1048.
        InFeedAdManager(
            activity = activity,
            inFeedSlotId = slotId,
            layoutType = activity.screenSize.x - activity.resources.getDimensionPixelSize(R.dimen.native_ad_margin) * 2
        )
    }
}
