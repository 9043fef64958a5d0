/*
 * Registers app-wide services in a Koin module. Every entry but one is a single, built lazily on
 * its first request and then reused. Each get() inside a definition resolves one constructor
 * argument by its parameter type, so every such type must be defined in a loaded module, or
 * creation fails at runtime. Since lookups happen only when an instance is built, the order of
 * definitions here does not matter. ActivityPager alone is a factory that takes a flag from the
 * caller.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.alarm.NNAlarmManager
import com.zalvaza.himabu.ban.Ban
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.fcm.NotificationHelper
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.main.UpdateChecker
import com.zalvaza.himabu.navigation.TooltipHelper
import com.zalvaza.himabu.notification.activity.ActivityPager
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.report.ReportLauncher
import com.zalvaza.himabu.resource.ResourcesHelper
import com.zalvaza.himabu.school.FollowUseCase
import com.zalvaza.himabu.search.SearchProfileStore
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.SoundPlayer
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.video.FfmpegVideoEditor
import com.zalvaza.himabu.youtube.YoutubeRepository
import android.content.Context
import app.idcard.check.IdCardCheckClient
import app.imageloader.DefaultImageLoader
import app.qr.util.AdvertisingIdProvider
import com.zalvaza.himabu.base.ThemeModeController
import com.zalvaza.himabu.notification.activity.CassandraActivitySource
import com.zalvaza.himabu.notification.activity.UserActivityPager
import org.koin.dsl.module.module

val applicationModule = module {
    single {
        ResourcesHelper(
            soundPlayer = get()
        )
    }
    single { TooltipHelper(prefs = get()) }
    single { AccountManager(config = get(), prefs = get(), dataStore = get()) }
    single {
        Ban(
            config = get(),
            prefs = get(),
        )
    }
    single {
        CallManager(
            context = get(),
            config = get(),
            device = get(),
            prefs = get(),
            dataStore = get(),
            notificationCreator = get(),
            api = get(),
            analytics = get(),
        )
    }
    single { ChatEntryManager(config = get(), account = get(), chatInteractor = get(), userInteractor = get(), prefs = get()) }
    // IdCardCheckClient reads its Android ID from this same shared instance through
    // get<DeviceInfo>().
    single { DeviceInfo(context = get(), config = get()) }
    single { FeatureGate() }
    // Its first request also creates every listed dependency that does not exist yet, such as
    // Ban and CallManager, because they are all resolved together.
    single {
        AppLifecycleHandler(
            application = get(),
            banManager = get(),
            updater = get(),
            accountManager = get(),
            prefs = get(),
            userInteractor = get(),
            groupInteractor = get(),
            banWordsInteractor = get(),
            configInteractor = get(),
            alarmManager = get(),
            callManager = get(),
            notificationCreator = get(),
        )
    }
    single { NNAlarmManager(prefs = get(), account = get()) }
    single { UpdateChecker(prefs = get(), device = get()) }
    // Positional get() calls resolve each argument by its declared parameter type, so no names are
    // needed here.
    single { SoundPlayer(get(), get()) }
    single {
        // The advertising ID is fetched while this definition runs, so the lookup happens once, on
        // the first request for IdCardCheckClient, and this module does not fetch it again.
        val config = get<HimabuConfig>()
        // The Android ID is the fallback when no advertising ID can be read.
        IdCardCheckClient(config.isDebug, config.remoteConfigAppName, get<DeviceInfo>().androidId, AdvertisingIdProvider.fetchAdvertisingId(get()))
    }
    single { IdCardCheckManager(prefs = get(), account = get(), userInteractor = get()) }
    // The image loader is made here from the Context with DefaultImageLoader.with rather than
    // looked up in the graph.
    single { NotificationHelper(get(), get(), get(), get(), DefaultImageLoader.with(get<Context>())) }
    single { PostManager(get(), get(), get(), get(), get()) }
    single { FollowUseCase(userInteractor = get(), effectSoundsManager = get()) }
    single { ReportLauncher(get(), get(), get()) }
    single { SearchProfileStore(get(), get(), get(), get()) }
    // Stickers are saved under the app's private files directory, and DownloadToFileFunction is
    // passed as a plain value rather than resolved through Koin.
    single { StickerDownloader(get<Context>().filesDir, DownloadToFileFunction) }
    single { ShareController(config = get(), prefs = get(), fileStore = get(), userInteractor = get()) }
    single { YoutubeRepository(context = get(), externalApi = get(), config = get()) }
    single { EditorState(get()) }
    // A new pager is created on every request; the THAI server serves activities itself, the others
    // through CassandraApi.
    factory<ActivityPager> { (unread: Boolean) ->
        if (get<HimabuConfig>().serverType == HimabuConfig.ServerType.THAI) UserActivityPager(get(), unread) else CassandraActivitySource(get(), unread)
    }
    // Like EditorState, this is a single, so every requester shares one editor for as long as the
    // Koin context lives.
    single { FfmpegVideoEditor(get()) }
    single { ThemeModeController(get()) }
}
