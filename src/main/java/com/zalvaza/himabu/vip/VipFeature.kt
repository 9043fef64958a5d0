/*
 * Pairs a drawable and a string resource for one VIP feature tile.
 */
package com.zalvaza.himabu.vip

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class VipFeature(
    @DrawableRes val iconId: Int,
    @StringRes val textId: Int
)
