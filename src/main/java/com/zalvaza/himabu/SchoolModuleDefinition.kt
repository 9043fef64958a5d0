/*
 * Registers one HimabuConfig picked by flavor and review flag. RegionList, SchoolTypeMapper and
 * SchoolTypeConfig are each built from that config's serverType, so all three use the same server
 * type.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.school.RegionList
import com.zalvaza.himabu.school.SchoolTypeConfig
import org.koin.dsl.context.ModuleDefinition

val SchoolModuleDefinition: ModuleDefinition.() -> Unit = {
    single {
        // Resolves the preferences; the instance itself is not used here
        get<AppPreferences>()
        // The thai flavor takes createSupport whatever IS_REVIEW is. Other flavors use
        // createReview only when IS_REVIEW is true.
        if (BuildConfig.FLAVOR == "thai") {
            HimabuConfig.createSupport()
        } else {
            if (BuildConfig.IS_REVIEW) {
                HimabuConfig.createReview()
            } else {
                HimabuConfig.create()
            }
        }
    }
    single {
        val config = get<HimabuConfig>()
        RegionList(config.serverType)
    }
    single {
        SchoolTypeMapper.createFor(
            serverType = get<HimabuConfig>().serverType
        )
    }
    single {
        SchoolTypeConfig.forServerType(get<HimabuConfig>().serverType)
    }
}
