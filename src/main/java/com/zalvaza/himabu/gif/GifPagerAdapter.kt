/*
 * Feeds a ViewPager one page per GIF category, and each page is a two-column vertical staggered
 * grid built in code. The RecyclerView returned by instantiateItem is itself the page key, so
 * destroyItem removes it directly and isViewFromObject compares by identity.
 */
package com.zalvaza.himabu.gif

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.PagerAdapter
import app.imageloader.DefaultImageLoader
import com.zalvaza.himabu.model.realm.GifImage
import com.zalvaza.himabu.model.realm.GifImageCategory
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.screenSize

internal class GifPagerAdapter(
    private var categories: List<GifImageCategory>,
    private val imageLoader: DefaultImageLoader,
    private val onGifClick: (GifImage) -> Unit
) : PagerAdapter() {
    
    override fun getCount() = categories.size
    
    override fun getPageWidth(position: Int) = 1f
    
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val gifCategory = categories[position]
        // Column width is half of the screen width less 3dp, in integer pixels: if dpToPx(3f) is
        // 9px, a 1080px screen gives 1071, which halves to 535.
        val screenWidth = context.screenSize.x - context.dpToPx(3f)
        val imageWidth = screenWidth / 2
        
        val recyclerView = RecyclerView(context).apply {
            // Tile heights vary, but adapter changes do not change the RecyclerView's own size.
            setHasFixedSize(true)
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            adapter = BindingAdapter {
                GifItemViewHolder(imageLoader, imageWidth, onGifClick)
            }.apply { setItems(gifCategory.gifs) }
            
            // Only the recent-GIF category, id -666, gets a tag on its page; all other pages stay
            // untagged.
            if (gifCategory.id == PickerRecentCategoryId) {
                tag = PickerRecentCategoryTag
            }
        }
        
        container.addView(recyclerView)
        return recyclerView
    }
    
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) =
        container.removeView(obj as View)
    
    override fun isViewFromObject(view: View, obj: Any) = view === obj
    
    companion object {
        private const val PickerRecentCategoryId = -666L
        private const val PickerRecentCategoryTag = "recent_gif"
    }
}
