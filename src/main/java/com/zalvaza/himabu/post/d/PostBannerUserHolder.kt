/*
 * Binds a Post as a call banner row, styled from the post's conferenceCall. bindItem first lets
 * onBindView act on the row, then sets the avatar, the VIP state, the action button and the title
 * text. The action button switches between a video look and a voice look from a single flag.
 * onAttach hands onItemClick to bindClick on the whole row.
 */
package com.zalvaza.himabu.post.d

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.drawable.RoundedBackgroundDrawable as ColorBackgroundDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone

class PostBannerUserHolder(
        private val onBindView: (View) -> Unit,
        private val onItemClick: (Post) -> Unit
) : ItemBinding<Post>(R.layout.item_banner_user) {

    /**
     * Wraps the profile icon layout at medium size, and is delegated through lazyNone instead of
     * being built at construction.
     */
    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(itemView.findViewById(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Medium)
    }

    override fun matches(item: Any): Boolean {
        return item is Post
    }

    override fun bindItem(item: Post) {
        // Runs before the fields below are set, so any of those views it changes are overwritten
        // afterwards.
        onBindView(itemView)

        // True only when a call exists and is video; a null conferenceCall gives the voice style.
        val hasVideo = item.conferenceCall?.isVideo == true

        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(item.user)

        animatedProfileIconHolder.setVip(item.user?.vip == true)

        itemView.findViewById<ImageView>(ViewIdResources.buttonAction).apply {
            background = ColorBackgroundDrawable(resources, if (hasVideo) R.color.button_bg_blue else R.color.button_bg_green)

            // The padding is 3dp for video and 2dp for voice, applied equally on all four sides.
            dpToPx(if (hasVideo) 3f else 2f).let {
                setPadding(it, it, it, it)
            }

            setImageDrawable(if (hasVideo) {
                context.getTintedDrawable(R.drawable.ic_video, R.color.ic_1_on_dark)
            } else {
                context.getTintedDrawable(R.drawable.ic_call, R.color.ic_1_on_dark)
            })
        }

        itemView.findViewById<TextView>(ViewIdResources.textTitle).text = when {
            // A full call shows call_full; otherwise the text shows the joined count, which is 0
            // when there is no conferenceCall.
            item.conferenceCall?.isFull == true -> itemView.context.getString(R.string.call_full)
            else -> itemView.context.getString(R.string.common_member_joining, item.conferenceCall?.participantCount ?: 0)
        }
    }

    override fun onAttach() {
        itemView bindClick onItemClick
    }

}
