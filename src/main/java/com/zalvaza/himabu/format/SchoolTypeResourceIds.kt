/*
 * Groups name, student-name string and color resource ids for one school type.
 */
package com.zalvaza.himabu.format

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

internal data class SchoolTypeResourceIds(
    @StringRes val nameStringId: Int,
    @StringRes val studentNameStringId: Int,
    @ColorRes val colorId: Int
)
