/*
 * Maps each SchoolType to its display resources through one private when-based lookup. The public
 * properties and functions each call resourceIdsFor and pick a single field, so every accessor
 * stays consistent with that table. getColor resolves the color resource id to a color int through
 * the given Context. The when has no else branch, so a new SchoolType constant will not compile
 * until a branch is added for it.
 */
package com.zalvaza.himabu.format

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.SchoolType
import jp.bralevio.android.utils.view.color

// 学校種別の名前表示用リソース
val SchoolType.nameStringId: Int
    @StringRes get() = resourceIdsFor().nameStringId

// 学校種別の生徒名表示用リソース
val SchoolType.studentNameStringId: Int
    @StringRes get() = resourceIdsFor().studentNameStringId

// Function forms of nameStringId and studentNameStringId
@StringRes
fun SchoolType.nameResId(): Int = nameStringId

@StringRes
fun SchoolType.studentNameResId(): Int = studentNameStringId

// 学校種別の色
@ColorInt
fun SchoolType.getColor(context: Context): Int =
    context.color(resourceIdsFor().colorId)

/**
 * Builds a new SchoolTypeResourceIds on every call; nothing is cached.
 */
private fun SchoolType.resourceIdsFor(): SchoolTypeResourceIds = when (this) {
    // NONE maps both strings to common_no_select and uses the school_empty color.
    SchoolType.NONE -> SchoolTypeResourceIds(
        nameStringId = R.string.common_no_select,
        studentNameStringId = R.string.common_no_select,
        colorId = R.color.school_empty
    )
    SchoolType.JUNIOR_HIGH_SCHOOL -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_junior_high_school,
        studentNameStringId = R.string.school_student_type_junior_high_school_student,
        colorId = R.color.school_junior_high_school
    )
    SchoolType.HIGH_SCHOOL -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_high_school,
        studentNameStringId = R.string.school_student_type_high_school_student,
        colorId = R.color.school_high_school
    )
    SchoolType.UNIVERSITY -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_university,
        studentNameStringId = R.string.school_student_type_university_student,
        colorId = R.color.school_university
    )
    SchoolType.COLLEGE -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_college,
        studentNameStringId = R.string.school_student_type_college_student,
        colorId = R.color.school_college
    )
    SchoolType.JUNIOR_COLLEGE -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_junior_college,
        studentNameStringId = R.string.school_student_type_junior_college_student,
        colorId = R.color.school_junior_college
    )
    SchoolType.TECHNICAL_COLLEGE -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_technical_college,
        studentNameStringId = R.string.school_student_type_technical_college_student,
        colorId = R.color.school_technical_college
    )
    // This entry and NEET reuse the type name as the student name, so both accessors return the
    // same id for them.
    SchoolType.FAILED_ENTRANCE_EXAM -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_failed_entrance_exam,
        studentNameStringId = R.string.school_type_failed_entrance_exam,
        colorId = R.color.school_failed_entrance_exam
    )
    SchoolType.NEET -> SchoolTypeResourceIds(
        nameStringId = R.string.school_type_neet,
        studentNameStringId = R.string.school_type_neet,
        colorId = R.color.school_neet
    )
}
