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
import app.idcard.check.c_2
import org.koin.dsl.module.module

/**
 * Definitions are resolved by type when first requested, not in the order written, so a single may
 * depend on one declared below it, as CallManager does on DeviceInfo.
 */
val applicationModule = module {
    // This receives the same SoundPlayer instance as every other caller of the single defined
    // further down.
    single {
        ResourcesHelper(
            soundPlayer = get()
        )
    }
    single { TooltipHelper(appPref = get()) }
    single { AccountManager(config = get(), appPref = get(), db = get()) }
    single {
        Ban(
            config = get(),
            prefs = get(),
        )
    }
    // NotificationHelper is a single, so this manager and AppLifecycleHandler share one instance
    // of it.
    single {
        CallManager(
            context = get(),
            config = get(),
            deviceInfo = get(),
            prefs = get(),
            db = get(),
            notificationHelper = get(),
            api = get(),
            analyticsManager = get(),
        )
    }
    single { ChatEntryManager(config = get(), accountManager = get(), chatRoomRepository = get(), accountRepository = get(), prefs = get()) }
    single { DeviceInfo(context = get(), config = get()) }
    single { FeatureGate() }
    // Its first request also creates every listed dependency that does not exist yet, such as
    // Ban and CallManager, because they are all resolved together.
    single {
        AppLifecycleHandler(
            application = get(),
            banManager = get(),
            updateChecker = get(),
            accountManager = get(),
            chatRoomPref = get(),
            accountRepository = get(),
            groupInteractor = get(),
            banWordsRepository = get(),
            appConfigRepository = get(),
            alarmScheduler = get(),
            callManager = get(),
            notificationHelper = get(),
        )
    }
    single { NNAlarmManager(context = get()) }
    single { UpdateChecker(context = get(), config = get()) }
    single { SoundPlayer(get()) }
    single { c_2(get()) }
    single { IdCardCheckManager(client = get()) }
    single { NotificationHelper(get()) }
    single { PostManager(get()) }
    single { FollowUseCase(prefs = get(), followRepository = get(), config = get(), accountRepository = get()) }
    single { ReportLauncher(get()) }
    single { SearchProfileStore(get()) }
    single { StickerDownloader(context = get(), api = get(), prefs = get()) }
    single { ShareController(context = get()) }
    single { YoutubeRepository(config = get(), api = get(), youtubeApi = get(), youtubeFeedDao = get(), youtubeSummaryDao = get()) }
    single { EditorState(get()) }
    // A new pager is created on every request
    factory { ActivityPager(get()) }
    single { FfmpegVideoEditor(get()) }
}
