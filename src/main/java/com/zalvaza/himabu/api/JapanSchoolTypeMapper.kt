/*
 * Gives the Japanese server's id table to SchoolTypeMapper, using ids -1 to 7 with -1 as NONE, so
 * the base class can resolve both directions.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.model.SchoolType

internal object JapanSchoolTypeMapper : SchoolTypeMapper() {

    override val idToType: List<Pair<Int, SchoolType>> = listOf(
        -1 to SchoolType.NONE,
        0 to SchoolType.JUNIOR_HIGH_SCHOOL,
        1 to SchoolType.HIGH_SCHOOL,
        2 to SchoolType.UNIVERSITY,
        3 to SchoolType.COLLEGE,
        4 to SchoolType.JUNIOR_COLLEGE,
        5 to SchoolType.TECHNICAL_COLLEGE,
        6 to SchoolType.FAILED_ENTRANCE_EXAM,
        7 to SchoolType.NEET
    )
}
