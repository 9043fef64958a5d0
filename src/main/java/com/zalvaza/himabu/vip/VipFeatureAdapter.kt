/*
 * Binds each VipFeature into an item_vip_feature row by setting its text and icon.
 */
package com.zalvaza.himabu.vip

import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.item_vip_feature.*

class VipFeatureAdapter : ItemBinding<VipFeature>(R.layout.item_vip_feature) {
    // Claims only VipFeature items, the type it binds.
    override fun matches(item: Any): Boolean = (item is VipFeature)

    override fun bindItem(item: VipFeature) {
        textFeature.text = context.getString(item.textId)
        imageFeature.setImageResource(item.iconId)
    }
}
