/*
 * Registers factories, so each injection of these three types builds a new instance.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.BanWordsRepository
import com.zalvaza.himabu.interactor.VideoUploader
import org.koin.dsl.context.ModuleDefinition

val RepositoryModule: ModuleDefinition.() -> Unit = {
    factory { BanWordsRepository(get(), get()) }
    factory { AccountRepository(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { VideoUploader(get(), get(), get()) }
}
