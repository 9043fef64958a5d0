/*
 * An arrow row whose title and icon come from the caller; a tap hands the context to ReviewUtils,
 * the alias of IntentUtils imported here, to open the store review.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvaza.himabu.setting.item.base.SettingItem2
import jp.bralevio.android.utils.view.IntentUtils as ReviewUtils

/**
 * ストアでアプリをレビューする行。通話後フィードバックのレビュー導線と同じく ReviewUtils でストアを開く。
 */
class ReviewInStoreItem(
    @StringRes titleTextId: Int,
    @DrawableRes iconId: Int
) : SettingItem2(
    titleTextId = titleTextId,
    iconId = iconId,
    showArrow = true
) {
    override fun onClick(context: Context) {
        ReviewUtils.startReview(context)
    }
}
