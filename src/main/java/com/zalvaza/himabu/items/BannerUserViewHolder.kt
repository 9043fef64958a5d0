/*
 * Binds a UserWrapper into a banner row: the avatar is loaded through the injected image loader, a
 * VIP highlight is shown on the icon, and the nickname is set as the title. onAttach wires the
 * whole row's click to the supplied callback and hides the action button, while bindItem runs for
 * each item. The profile icon holder is built lazily on first use, after the container view
 * exists.
 */
package com.zalvaza.himabu.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone

class BannerUserViewHolder(private val imageLoader: DefaultImageLoader,
                           private val onItemClick: (user: UserWrapper) -> Unit) :
        ItemBinding<UserWrapper>(R.layout.item_banner_user) {

    /**
     * Accepts any UserWrapper, even one whose user is null.
     */
    override fun matches(item: Any): Boolean = item is UserWrapper

    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(containerView.findViewById(ViewIdResources.layoutProfileIcon),
            AnimatedProfileIconHolder.IconSize.Medium)
    }

    override fun onAttach() {
        containerView.bindClick(onItemClick)
        containerView.findViewById<ImageView>(ViewIdResources.buttonAction).visibility = View.GONE
    }

    override fun bindItem(item: UserWrapper) {
        val imageView = containerView.findViewById<ImageView>(ViewIdResources.imageProfileIcon)
        imageLoader.loadUserAvatar(imageView, item.user)
        // A null user counts as non-VIP, since null == true is false.
        animatedProfileIconHolder.setVip(item.user?.vip == true)
        // A null user or nickname yields empty text, which replaces any title left from a recycled
        // row.
        containerView.findViewById<TextView>(ViewIdResources.textTitle).text = item.user?.nickname.orEmpty()
    }
}
