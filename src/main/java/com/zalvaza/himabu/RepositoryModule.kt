package com.zalvaza.himabu

import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.AppConfigRepository
import com.zalvaza.himabu.interactor.BanWordsRepository
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.interactor.PostCreator
import com.zalvaza.himabu.interactor.ReportImageUploader
import com.zalvaza.himabu.interactor.VideoUploader
import org.koin.dsl.module.module

/**
 * Each single is built once, on first request, and the same instance is shared by every consumer.
 */
val RepositoryModule = module {
    single { AppConfigRepository(api = get<HimabuApi>()) }
    single { BanWordsRepository(repository = get()) }
    single { VideoUploader(api = get()) }
    single { PostCreator(config = get<HimabuConfig>(), prefs = get(), api = get(), uploadVideo = get(), deviceInfo = get()) }
    single { AccountRepository(config = get<HimabuConfig>(), deviceInfo = get(), prefs = get(), realmStore = get(), api = get(), schoolTypeMapper = get()) }
    // The positional get() calls are each resolved by the type of the constructor parameter in
    // that position.
    single { ChatRoomRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { GroupInteractor(config = get<HimabuConfig>(), api = get(), prefs = get(), featureGate = get()) }
    single { PaymentInteractor(config = get<HimabuConfig>(), accountManager = get(), api = get(), repository = get()) }
    single { ReportImageUploader(api = get<HimabuApi>()) }
}
