package com.zalvaza.himabu.school

import android.content.res.Resources
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType

/**
 * School rules of the JP server: the Japanese school system, where the selectable types follow
 * the user's age. DefaultSchoolOptions holds the THAI rules.
 */
internal object AgeSchoolCatalog : SchoolTypeConfig() {
    // School types selectable for the given age
    override fun getSchoolTypes(age: Int) = when {
        // Junior high school runs from 12 to 15, high school and technical college start at 15,
        // and everything after high school opens at 18.
        age < 12 -> emptyList()
        age <= 14 -> listOf(
            SchoolType.JUNIOR_HIGH_SCHOOL
        )
        age <= 15 -> listOf(
            SchoolType.JUNIOR_HIGH_SCHOOL, SchoolType.HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE
        )
        age <= 17 -> listOf(
            SchoolType.HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE
        )
        age <= 19 -> listOf(
            SchoolType.NONE,
            SchoolType.HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE,
            SchoolType.UNIVERSITY, SchoolType.JUNIOR_COLLEGE, SchoolType.COLLEGE,
            SchoolType.FAILED_ENTRANCE_EXAM, SchoolType.NEET
        )
        else -> listOf(
            SchoolType.NONE,
            SchoolType.TECHNICAL_COLLEGE,
            SchoolType.UNIVERSITY, SchoolType.JUNIOR_COLLEGE, SchoolType.COLLEGE,
            SchoolType.FAILED_ENTRANCE_EXAM, SchoolType.NEET
        )
    }

    /**
     * Every type except NONE, in the order the pickers show them.
     */
    override fun getAllSchoolTypes() = listOf(
        SchoolType.JUNIOR_HIGH_SCHOOL, SchoolType.HIGH_SCHOOL,
        SchoolType.TECHNICAL_COLLEGE, SchoolType.JUNIOR_COLLEGE,
        SchoolType.UNIVERSITY, SchoolType.COLLEGE,
        SchoolType.FAILED_ENTRANCE_EXAM, SchoolType.NEET
    )

    override fun getSchoolGrades(schoolType: SchoolType) = when (schoolType) {
        SchoolType.JUNIOR_HIGH_SCHOOL, SchoolType.HIGH_SCHOOL -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE, SchoolGrade.JUNIOR
        )
        SchoolType.JUNIOR_COLLEGE -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE
        )
        SchoolType.COLLEGE -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE, SchoolGrade.JUNIOR, SchoolGrade.SENIOR
        )
        SchoolType.TECHNICAL_COLLEGE -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE, SchoolGrade.JUNIOR,
            SchoolGrade.SENIOR, SchoolGrade.FIFTH_GRADER
        )
        // University (six years for medicine); a ronin, NEET or NONE has no grade to choose.
        SchoolType.UNIVERSITY -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE, SchoolGrade.JUNIOR,
            SchoolGrade.SENIOR, SchoolGrade.FIFTH_GRADER, SchoolGrade.SIXTH_GRADER
        )
        SchoolType.FAILED_ENTRANCE_EXAM, SchoolType.NEET, SchoolType.NONE -> emptyList()
    }

    /**
     * Null when the grade has no label (NONE).
     */
    override fun getSchoolLabel(resources: Resources, schoolType: SchoolType, grade: SchoolGrade) =
        grade.labelResId?.let { resources.getString(it) }
}
