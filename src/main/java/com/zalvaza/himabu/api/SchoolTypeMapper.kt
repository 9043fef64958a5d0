/*
 * Converts between server school-type ids and SchoolType by a linear scan of a per-country pair
 * list, and picks that list from the server type.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.model.SchoolType

abstract class SchoolTypeMapper {

    protected abstract val idToType: List<Pair<Int, SchoolType>>

    /**
     * A null or unlisted id matches no pair, so it yields NONE.
     */
    fun mapFromId(integer: Int?) =
        idToType.firstOrNull { it.first == integer }?.second ?: SchoolType.NONE

    fun mapToId(schoolType: SchoolType) =
        idToType.firstOrNull { it.second == schoolType }?.first ?: -1

    companion object {

        fun createFor(serverType: HimabuConfig.ServerType): SchoolTypeMapper =
            when(serverType) {
                HimabuConfig.ServerType.JP -> JapanSchoolTypeMapper
                HimabuConfig.ServerType.THAI -> ThailandSchoolTypeMapper
            }
    }
}
