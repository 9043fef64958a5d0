/*
 * Pages through sticker packs, one full-width StickerPackView per pack. instantiateItem builds the
 * view, tags it with the pack id, gives it the download callback and the pack content, then adds
 * it to the container. The view itself is returned as the page key, which is why isViewFromObject
 * compares by identity and destroyItem removes that same object as a View.
 */
package com.zalvaza.himabu.chat.sticker

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.imageloader.DefaultImageLoader
import com.zalvaza.himabu.model.realm.Sticker
import com.zalvaza.himabu.model.realm.StickerPack

class StickerPagerAdapter(
  private val imageLoader: DefaultImageLoader, private val stickerPacks: List<StickerPack>,
  private val onStickerClick: (Sticker) -> Unit,
  private val onDownloadClick: (StickerPack) -> Unit
) : PagerAdapter() {

  override fun getPageWidth(position: Int): Float = 1f

  override fun getCount(): Int = stickerPacks.size

  override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

  override fun instantiateItem(
    container: ViewGroup, position: Int
  ): Any {
    // position runs from 0 up to getCount, which is the list size, so this index stays in range.
    val pack = stickerPacks[position]
    val packView = StickerPackView(
        container.context, imageLoader,
        onStickerClick
    ).apply {
      tag = StickerPackView.createTag(pack.id)
      this.onDownloadClick = this@StickerPagerAdapter.onDownloadClick
      setContent(pack)
    }
    container.addView(packView)
    return packView
  }

  override fun destroyItem(
    container: ViewGroup, position: Int, obj: Any
  ) {
    container.removeView(obj as View)
  }
}
