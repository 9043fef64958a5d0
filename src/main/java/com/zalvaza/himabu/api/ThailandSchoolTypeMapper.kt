/*
 * Gives the Thai id table. Ids from 2 up differ from Japan's, so id 2 is TECHNICAL_COLLEGE here
 * and UNIVERSITY there.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.model.SchoolType

internal object ThailandSchoolTypeMapper : SchoolTypeMapper() {

    override val idToType: List<Pair<Int, SchoolType>> = listOf(
        -1 to SchoolType.NONE,
        0 to SchoolType.JUNIOR_HIGH_SCHOOL,
        1 to SchoolType.HIGH_SCHOOL,
        2 to SchoolType.TECHNICAL_COLLEGE,
        3 to SchoolType.JUNIOR_COLLEGE,
        4 to SchoolType.UNIVERSITY,
        5 to SchoolType.NEET
    )
}
