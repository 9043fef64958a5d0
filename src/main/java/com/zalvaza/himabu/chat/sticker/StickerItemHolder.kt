/*
 * Binds one Sticker into the item_sticker layout: matches accepts only Sticker items, bindItem
 * passes the item to the layout's StickerView to choose a local file or URL, and onAttach hands
 * the view and the click callback to bindClick.
 */
package com.zalvaza.himabu.chat.sticker

import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.Sticker
import jp.bralevio.android.utils.view.ItemBinding

class StickerItemHolder(
  private val downloadManager: StickerDownloader, private val imageLoader: DefaultImageLoader,
  private val onStickerClick: (Sticker) -> Unit
) :
    ItemBinding<Sticker>(R.layout.item_sticker) {

  override fun matches(item: Any): Boolean = item is Sticker

  override fun bindItem(item: Sticker) {
    containerView!!.findViewById<StickerView>(ViewIdResources.stickerView)
        .bindSticker(downloadManager, imageLoader, item)
  }

  override fun onAttach() {
    bindClick(containerView, onStickerClick)
  }
}
