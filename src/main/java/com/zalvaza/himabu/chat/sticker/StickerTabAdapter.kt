/*
 * Feeds the tab strip for the sticker panel, showing either sticker packs or GIF categories
 * depending on gif mode. Callers set both lists and the mode; item count and binding read
 * whichever list the mode picks, and each bind pushes the mode, the item and the selected position
 * into a StickerTabViewHolder. Changing the selection redraws every row.
 */
package com.zalvaza.himabu.chat.sticker

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.model.realm.GifImageCategory
import com.zalvaza.himabu.model.realm.StickerPack
import io.realm.RealmObject

class StickerTabAdapter(private val onTabSelected: (Int) -> Unit) : HeaderAdapter() {

  private var showGif: Boolean = false
  private var selectedPosition: Int = 0

  var stickerPacks: List<StickerPack> = emptyList()
  var gifCategories: List<GifImageCategory> = emptyList()

  override fun getItemCount(): Int = if (showGif) gifCategories.size else stickerPacks.size

  /**
   * The mode given here only matters until the first bind, which sets it again.
   */
  override fun onCreateViewHolder(
    parent: ViewGroup, viewType: Int
  ): RecyclerView.ViewHolder = StickerTabViewHolder(
      parent, showGif, onTabSelected
  )

  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder, position: Int
  ) {
    // elementAtOrNull gives null for a position past the end instead of throwing.
    val item: RealmObject? = when {
      showGif -> getGifCategory(position)
      else -> getStickerPack(position)
    }

    if (holder is StickerTabViewHolder) {
      // The mode is set on every bind because reused holders may have been created in the other
      // mode.
      holder.setGifMode(showGif)
      holder.bind(item)
      holder.updateSelection(selectedPosition)
    }
  }

  private fun getStickerPack(position: Int): StickerPack? = stickerPacks.elementAtOrNull(position)

  private fun getGifCategory(position: Int): GifImageCategory? =
    gifCategories.elementAtOrNull(position)

  /**
   * Does not notify, so rows switch only after a later refresh such as setSelectedPosition.
   */
  fun setGifMode(gifMode: Boolean) {
    this.showGif = gifMode
  }

  fun setSelectedPosition(position: Int) {
    this.selectedPosition = position
    notifyDataSetChanged()
  }
}
