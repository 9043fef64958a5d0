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
 * Positional get() calls are each resolved by the type of the constructor parameter in that position.
 */
val RepositoryModule = module {
    single { AppConfigRepository(config = get<HimabuConfig>(), api = get<HimabuApi>(), prefs = get(), featureMaintenanceManager = get()) }
    single { BanWordsRepository(get(), get()) }
    single { VideoUploader(get(), get(), get()) }
    single { PostCreator(config = get<HimabuConfig>(), prefs = get(), api = get(), uploadVideoInteractor = get(), device = get()) }
    single { AccountRepository(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { ChatRoomRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { GroupInteractor(config = get<HimabuConfig>(), device = get(), prefs = get(), dataStore = get(), api = get(), schoolTypeMapper = get()) }
    single { PaymentInteractor(config = get<HimabuConfig>(), account = get(), api = get(), userInteractor = get()) }
    single { ReportImageUploader(api = get<HimabuApi>()) }
}
