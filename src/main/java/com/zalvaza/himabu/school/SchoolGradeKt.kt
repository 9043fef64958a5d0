/*
 * Maps each SchoolGrade to its label string resource, and NONE yields null because it has no
 * label.
 */
package com.zalvaza.himabu.school

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.SchoolGrade

val SchoolGrade.labelResId: Int?
    get() =
        when (this) {
            SchoolGrade.NONE -> null
            SchoolGrade.FRESHMAN -> R.string.school_grade_freshman
            SchoolGrade.SOPHOMORE -> R.string.school_grade_sophomore
            SchoolGrade.JUNIOR -> R.string.school_grade_junior
            SchoolGrade.SENIOR -> R.string.school_grade_senior
            SchoolGrade.FIFTH_GRADER -> R.string.school_grade_fifth_grader
            SchoolGrade.SIXTH_GRADER -> R.string.school_grade_sixth_grader
            SchoolGrade.SEVENTH_GRADER -> R.string.school_grade_seventh_grader
        }
