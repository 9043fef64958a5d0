/*
 * Binds an ActionHeaderItem into a row with a tinted icon on a rounded light-grey background, a
 * title, a description and a button that runs the item's callback. Every view is set from the item
 * on each bind, so a reused row keeps nothing shown by its previous item.
 */
package com.zalvaza.himabu.items

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedDrawable
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.item_action_header.*

class ActionHeaderDelegate : ItemBinding<ActionHeaderDelegate.ActionHeaderItem>(R.layout.item_action_header) {

    override fun matches(item: Any) = item is ActionHeaderItem

    override fun bindItem(item: ActionHeaderItem) {
        // A new rounded background drawable is built on every bind, not once per view.
        imageIcon.background = RoundedDrawable(resources, R.color.button_bg_light_grey)
        imageIcon.setImageDrawable(context.getTintedDrawable(item.iconRes, item.iconColor))
        textTitle.setText(item.title)
        textDescription.setText(item.description)
        buttonAction.setText(item.buttonText)
        // The listener is set again on each bind, so the button always runs the callback of the
        // item now bound.
        buttonAction.setOnClickAction(item.onItemClick)
    }

    // All fields except the callback are resource ids, which are resolved against the view's
    // context at bind time.
    class ActionHeaderItem(
            @DrawableRes val iconRes: Int,
            @ColorRes val iconColor: Int,
            @StringRes val title: Int,
            @StringRes val description: Int,
            @StringRes val buttonText: Int,
            val onItemClick: () -> Unit
    )
}
