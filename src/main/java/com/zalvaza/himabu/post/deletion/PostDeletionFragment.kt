/*
 * Shows a paged list of posts that the user can select and delete. BaseListFragment asks for pages
 * through loadPage, and the presenter answers through showPosts or appendPosts. The adapter
 * reports selection to onSelectionChanged, which mirrors the ids into selectedItemIds and
 * refreshes the delete menu item. Tapping that item passes the ids to the presenter. The presenter
 * reports back through removeDeletedPostIds, onDeleteCompleted and showMessage.
 */
package com.zalvaza.himabu.post.deletion

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledItemClick as setOnThrottledItemClick
import org.koin.android.ext.android.get

class PostDeletionFragment : BaseListFragment(), PostDeletionView {

  companion object {
    fun newInstance() = PostDeletionFragment().apply { arguments = Bundle() }
  }

  /**
   * Created on first use, so resources and the Koin lookup run only once the fragment is attached.
   */
  private val presenter by lazyNone { PostDeletionPresenterImpl(resources, get<HimabuApi>(), this) }
  private val selectedItemIds: MutableList<Long> = mutableListOf()
  private var deleteMenuItem: MenuItem? = null

  override val adapter by lazyNone { PostDeletionAdapter(account, get<YoutubeRepository>(), get<EditorState>(), get<DataSource.Factory>(), lifecycle, navigator, get<PostManager>(), prefs, ::onSelectionChanged) }

  override val emptyIconRes: Int
    get() = R.drawable.img_empty_post

  override val emptyTitle: String
    get() = getString(R.string.common_empty_title)

  override val emptyMessage: String
    get() = getString(R.string.common_empty_description)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without this, onCreateOptionsMenu is never called and the delete item never appears.
    setHasOptionsMenu(true)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    deleteMenuItem = menu.add("delete")
    deleteMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    // Syncs the item with any selection that already exists. With two posts selected, the title is
    // the delete string followed by "(2)".
    updateDeleteMenuItem()
    deleteMenuItem!!.setOnThrottledItemClick {
      // Passes the live list rather than a copy.
      presenter.deletePosts(selectedItemIds)
    }
  }

  private fun updateDeleteMenuItem() {
    deleteMenuItem?.let {
      it.title = "${getString(R.string.common_delete)}(${selectedItemIds.size})"
      // With zero selected posts the item is disabled, so an empty delete can't be sent.
      it.isEnabled = selectedItemIds.isNotEmpty()
    }
  }

  override fun clearSelection() {
    adapter.clearSelection()
  }

  private fun onSelectionChanged(itemIds: List<Long>) {
    // Clearing and refilling in place keeps the same list object that the menu click hands to the
    // presenter.
    selectedItemIds.clear()
    selectedItemIds.addAll(itemIds)
    updateDeleteMenuItem()
  }

  override fun loadPage(page: Int) {
    presenter.onIndexChanged(page)
  }

  override fun appendPosts(items: List<Post>) {
    // Appends a page; showPosts is the path that drops earlier items.
    adapter.addPosts(items)
    adapter.notifyDataSetChanged()
  }

  override fun showPosts(items: List<Post>) {
    // Clearing first makes this a full replacement rather than an append.
    adapter.clearPosts()
    adapter.addPosts(items)
    adapter.notifyDataSetChanged()
  }

  override fun showMessage(message: String) {
    // Returns when the view is gone, so no dialog opens for a screen that isn't shown.
    if (view == null) return
    val builder = AlertDialog.Builder(requireContext())
    builder.setMessage(message)
    builder.setPositiveButton(R.string.common_got_it, null)
    builder.show()
  }

  override fun removeDeletedPostIds(itemIds: List<Long>) {
    // Removes the posts by id, then redraws the whole list.
    adapter.removePosts(itemIds)
    adapter.notifyDataSetChanged()
  }

  override fun onDeleteCompleted() {
    adapter.clearSelection()
  }
}
