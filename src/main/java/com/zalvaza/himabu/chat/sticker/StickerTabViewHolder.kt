/*
 * Draws one tab icon, reading a GifImageCategory in gif mode and a StickerPack otherwise. In both
 * modes id -666 shows a tinted recent icon; other GIF categories use a bundled drawable from
 * iconId(), and other packs load their cover image from its URL. An item whose type does not match
 * the current mode leaves the icon as it was. A click reports adapterPosition, and updateSelection
 * shows the highlight layout only when its position matches.
 */
package com.zalvaza.himabu.chat.sticker

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.model.realm.GifImageCategory
import com.zalvaza.himabu.model.realm.StickerPack
import com.zalvaza.himabu.util.loadImageFromUrl
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class StickerTabViewHolder(
  parent: ViewGroup, private var gifMode: Boolean, private val onTabSelected: (Int) -> Unit
) : BindableViewHolder<Any>(R.layout.item_chat_sticker_tab, parent) {

  override fun bindItem(item: Any) {
    when {
      gifMode -> {
        if (item is GifImageCategory) {
          // Id -666 marks the "recent" tab.
          when (item.id) {
            -666L -> containerView!!.findViewById<ImageView>(ViewIdResources.tabIcon)
                .setImageDrawable(
                    context.getTintedDrawable(
                        R.drawable.ic_recent, R.color.ic_blue_grey
                    )
                )
            else -> {
              val iconId = item.iconId()
              when (iconId) {
                // Clearing the image stops a reused holder from keeping the previous category's
                // icon.
                null -> containerView!!.findViewById<ImageView>(ViewIdResources.tabIcon)
                    .setImageBitmap(null)
                else -> containerView!!.findViewById<ImageView>(ViewIdResources.tabIcon)
                    .setImageResource(iconId)
              }
            }
          }
        }
      }
      else -> {
        if (item is StickerPack) {
          // Same -666 recent-tab check as the GIF branch.
          when (item.id) {
            -666L -> containerView!!.findViewById<ImageView>(ViewIdResources.tabIcon)
                .setImageDrawable(
                    context.getTintedDrawable(
                        R.drawable.ic_recent, R.color.ic_blue_grey
                    )
                )
            else -> containerView!!.findViewById<ImageView>(ViewIdResources.tabIcon)
                .loadImageFromUrl(item.cover)
          }
        }
      }
    }
    // The listener is set again on each bind, and adapterPosition is read when the click happens,
    // so it reflects the holder's position at that moment.
    itemView.setOnThrottledClickListener {
      onTabSelected(adapterPosition)
    }
  }

  fun updateSelection(position: Int) {
    // Example: with position 2 selected, only the holder at position 2 shows the layout; the
    // others become INVISIBLE, which keeps their space.
    containerView!!.findViewById<View>(ViewIdResources.selectedLayout).visibility =
        if (position != adapterPosition) View.INVISIBLE else View.VISIBLE
  }

  fun setGifMode(gifMode: Boolean) {
    // Only stores the mode; it takes effect at the next bindItem.
    this.gifMode = gifMode
  }
}
