package jp.bralevio.android.utils.view

import androidx.annotation.ColorRes

/**
 * A [thickness] dp line of [colorRes] below every item but the last, across the full width.
 */
class ItemSeparator(@ColorRes colorRes: Int, thickness: Float) : GridSpacingDecoration(colorRes, thickness)
