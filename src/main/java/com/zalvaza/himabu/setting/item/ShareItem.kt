/*
 * A settings row that, on click, passes its fixed ShareContent and the clicked context to the
 * inherited shareHandler.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.setting.item.base.SettingItem2
import com.zalvaza.himabu.share.ShareContent

class ShareItem(
    titleTextId: Int,
    iconId: Int,
    private val share: ShareContent
) : SettingItem2(
    titleTextId = titleTextId,
    iconId = iconId
) {
    override fun onClick(context: Context) {
        shareHandler.shareContent(context, share)
    }
}
