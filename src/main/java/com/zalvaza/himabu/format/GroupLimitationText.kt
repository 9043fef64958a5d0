/*
 * Builds the text that describes a group's join limits from an optional place, a school type and a
 * gender. Each of the three parts is first reduced to a string and counts as present only when
 * that string is non-blank. The combination of present parts then selects a string resource and
 * its arguments, with a separate invited variant for each case. When no part is present, an
 * invited group still gets a generic text, while a non-invited group gets null.
 */
package com.zalvaza.himabu.format

import android.content.res.Resources
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.SchoolType
import java.util.Locale

object GroupLimitationText {

    @JvmStatic
    fun buildLimitationText(
        resources: Resources,
        invited: Boolean,
        place: String?,
        schoolType: SchoolType,
        gender: Gender
    ): String? {
        // When filterNotNone() yields null the school part becomes empty and therefore counts as
        // absent.
        val school = schoolType.filterNotNone()?.let {
            resources.getString(it.nameStringId)
        } ?: ""
        val genderString = if (gender == Gender.NONE) {
            ""
        } else {
            // Lowercasing with Locale.US keeps the result the same whatever the device locale is.
            gender.toText(resources).lowercase(Locale.US)
        }
        // A blank place counts as absent, exactly like a null one.
        val hasPlace = !place.isNullOrBlank()
        val hasSchool = school.isNotBlank()
        val hasGender = genderString.isNotBlank()

        // Branches are checked in order over all seven non-empty combinations of the three flags.
        // For example, place "Tokyo", school NONE and a non-NONE gender gives hasPlace true,
        // hasSchool false and hasGender true, so the place_and_another template is filled with
        // place and genderString.
        return when {
            hasPlace && hasSchool && hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_place_school_gender, place, school, genderString)
                } else {
                    resources.getString(R.string.group_limitation_place_school_gender, place, school, genderString)
                }

            // The place_and_another templates serve two cases, taking school here and gender in
            // the next branch as their second argument.
            hasPlace && hasSchool && !hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_place_and_another, place, school)
                } else {
                    resources.getString(R.string.group_limitation_place_and_another, place, school)
                }

            hasPlace && !hasSchool && hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_place_and_another, place, genderString)
                } else {
                    resources.getString(R.string.group_limitation_place_and_another, place, genderString)
                }

            !hasPlace && hasSchool && hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_school_gender, school, genderString)
                } else {
                    resources.getString(R.string.group_limitation_school_gender, school, genderString)
                }

            // Every single-part case shares the group_limitation_single templates and differs only
            // in its argument.
            hasPlace && !hasSchool && !hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_single, place)
                } else {
                    resources.getString(R.string.group_limitation_single, place)
                }

            !hasPlace && hasSchool && !hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_single, school)
                } else {
                    resources.getString(R.string.group_limitation_single, school)
                }

            !hasPlace && !hasSchool && hasGender ->
                if (invited) {
                    resources.getString(R.string.group_limitation_invited_single, genderString)
                } else {
                    resources.getString(R.string.group_limitation_single, genderString)
                }

            else -> if (invited) {
                // Reached only when all three parts are absent.
                resources.getString(R.string.group_limitation_invited)
            } else {
                null
            }
        }
    }
}
