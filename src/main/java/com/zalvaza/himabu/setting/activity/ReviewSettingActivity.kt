/*
 * Shows two entries under the review title: one that leads to a store review, and one that shares
 * ShareContent.DefaultShareContent with friends.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.setting.item.ReviewInStoreItem
import com.zalvaza.himabu.setting.item.ShareItem
import com.zalvaza.himabu.share.ShareContent

class ReviewSettingActivity : SettingsActivity() {
    /**
     * Builds a new list on each call; neither entry depends on any state.
     */
    override fun getItems() = listOf(
        ReviewInStoreItem(R.string.review_in_store, R.drawable.ic_star),
        ShareItem(R.string.review_share_to_friends, R.drawable.ic_share, ShareContent.DefaultShareContent)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.setting_title_himabu_review)
    }
}
