/*
 * Supplies the school choices for profile settings: which school types fit an age, which grades
 * each type offers, and the string shown for a type and grade pair. The outputs line up as inputs,
 * since a type from the age list can be passed to the grade lookup, and that type with a grade to
 * the label lookup. It is a stateless singleton implementing SchoolTypeConfig, so every list is
 * rebuilt from its when-branches on each call.
 */
package com.zalvaza.himabu.school

import android.content.res.Resources
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType

internal object DefaultSchoolOptions : SchoolTypeConfig() {
    // School types selectable for the given age
    override fun getSchoolTypes(age: Int) = when {
        // Under 12 there is nothing to choose.
        age < 12 -> emptyList()
        age <= 14 -> listOf(
            SchoolType.JUNIOR_HIGH_SCHOOL
        )
        age <= 16 -> listOf(
            SchoolType.JUNIOR_HIGH_SCHOOL, SchoolType.HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE
        )
        age <= 17 -> listOf(
            SchoolType.HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE
        )
        age <= 19 -> listOf(
            SchoolType.NONE,
            SchoolType.HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE,
            SchoolType.UNIVERSITY,
            SchoolType.JUNIOR_COLLEGE, SchoolType.NEET
        )
        else -> listOf(
            SchoolType.NONE,
            SchoolType.UNIVERSITY,
            SchoolType.JUNIOR_COLLEGE, SchoolType.NEET
        )
    }

    /**
     * Unlike the age-based lists, this one never includes NONE.
     */
    override fun getAllSchoolTypes() = listOf(
        SchoolType.JUNIOR_HIGH_SCHOOL, SchoolType.HIGH_SCHOOL,
        SchoolType.TECHNICAL_COLLEGE, SchoolType.JUNIOR_COLLEGE,
        SchoolType.UNIVERSITY, SchoolType.NEET
    )

    /**
     * JUNIOR_HIGH_SCHOOL and TECHNICAL_COLLEGE share one three-grade list. The else branch,
     * reached by UNIVERSITY, NEET and NONE, offers all seven grades.
     */
    override fun getSchoolGrades(schoolType: SchoolType) = when (schoolType) {
        SchoolType.HIGH_SCHOOL -> listOf(
            SchoolGrade.SENIOR, SchoolGrade.FIFTH_GRADER, SchoolGrade.SIXTH_GRADER
        )
        SchoolType.JUNIOR_HIGH_SCHOOL, SchoolType.TECHNICAL_COLLEGE -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE, SchoolGrade.JUNIOR
        )
        SchoolType.JUNIOR_COLLEGE -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE
        )
        else -> listOf(
            SchoolGrade.FRESHMAN, SchoolGrade.SOPHOMORE, SchoolGrade.JUNIOR,
            SchoolGrade.SENIOR, SchoolGrade.FIFTH_GRADER, SchoolGrade.SIXTH_GRADER,
            SchoolGrade.SEVENTH_GRADER
        )
    }

    /**
     * Returns null whenever getSchoolGradeRes yields no resource, which for high school and junior
     * high school happens with grade NONE.
     */
    override fun getSchoolLabel(resources: Resources, schoolType: SchoolType, grade: SchoolGrade)
        = getSchoolGradeRes(schoolType, grade)?.let { resources.getString(it) }

    // High schools and junior high schools use the "young" grade labels
    private fun getSchoolGradeRes(schoolType: SchoolType, grade: SchoolGrade)
            : Int? = if (schoolType == SchoolType.HIGH_SCHOOL || schoolType == SchoolType.JUNIOR_HIGH_SCHOOL) {
        when (grade) {
            SchoolGrade.FRESHMAN -> R.string.school_grade_freshman_young
            SchoolGrade.SOPHOMORE -> R.string.school_grade_sophomore_young
            SchoolGrade.JUNIOR -> R.string.school_grade_junior_young
            SchoolGrade.SENIOR -> R.string.school_grade_senior_young
            SchoolGrade.FIFTH_GRADER -> R.string.school_grade_fifth_grader_young
            SchoolGrade.SIXTH_GRADER -> R.string.school_grade_sixth_grader_young
            // SEVENTH_GRADER has no young variant, so it uses the plain label even for these
            // school types.
            SchoolGrade.SEVENTH_GRADER -> R.string.school_grade_seventh_grader
            SchoolGrade.NONE -> null
        }
    } else {
        // Every other school type uses the grade's own label resource.
        grade.labelResId
    }
}
