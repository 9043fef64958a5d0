/*
 * Lists the current user's reviews in a paged list, lets the user select some, and deletes them
 * through a menu action. Paging requests go to the presenter through loadPage. The presenter calls
 * back into this fragment to replace or append rows, mirror selected ids and refresh the menu. The
 * fragment keeps its own copy of the selected ids, fed by setSelectedItemIds, and that copy drives
 * both the menu title and the ids sent for deletion.
 */
package com.zalvaza.himabu.review.deletion

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.model.Review
import jp.bralevio.android.utils.view.onThrottledItemClick as setOnThrottledItemClick
import org.koin.android.ext.android.get

class ReviewDeletionFragment : BaseListFragment(), ReviewDeletionView {
    override val emptyTitle: String
        get() = getString(R.string.review_empty_title)

    override val emptyMessage: String
        get() = getString(R.string.review_empty_description)

    @DrawableRes override val emptyIconRes: Int = R.drawable.img_empty_review
    /**
     * Must be initialized before adapter, whose selection callback is bound to this presenter.
     */
    private val presenter = ReviewDeletionPresenter(account, get(), get(), this)
    override val adapter = ReviewAdapter(get(), account.currentUser, presenter::onSelectedItemsChange)
    private var deleteMenuItem: MenuItem? = null
    /**
     * Copy of the adapter's selection, replaced on every change, so the menu and the delete call
     * read a stable list.
     */
    private val selectedItemIds = mutableListOf<Long>()

    /**
     * Used for page 0: old rows are dropped before the fresh page is added.
     */
    override fun showReviews(items: List<Review>) {
        adapter.clearItems()
        adapter.addItems(items)
        adapter.notifyDataSetChanged()
    }

    override fun appendReviews(items: List<Review>) {
        adapter.addItems(items)
        adapter.notifyDataSetChanged()
    }

    override fun updateDeleteMenu() {
        deleteMenuItem?.let {
            // For example, three selected ids give the common_delete text followed by "(3)", and
            // the item is enabled. With none selected it shows "(0)" and is disabled.
            it.title = "${getString(R.string.common_delete)}(${selectedItemIds.size})"
            it.isEnabled = selectedItemIds.isNotEmpty()
        }
    }

    override fun clearSelection() {
        adapter.clearSelection()
    }

    override fun loadPage(page: Int) {
        presenter.onIndexChanged(page)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The placeholder title is replaced right away by updateDeleteMenu.
        deleteMenuItem = menu.add("delete")
        deleteMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateDeleteMenu()
        deleteMenuItem!!.setOnThrottledItemClick {
            // The recycler view is passed only so the presenter can read resources for the success
            // message.
            presenter.deleteReviews(requireView().findViewById<RecyclerView>(ViewIdResources.recycleView), selectedItemIds)
            analytics.trackEvent("user_letter_request_denied", mapOf(
                    "is_bulk" to analytics.toYesNo(selectedItemIds.size > 1)
            ))
        }
    }

    override fun setSelectedItemIds(itemIds: List<Long>) {
        selectedItemIds.clear()
        selectedItemIds.addAll(itemIds)
    }

    override fun showMessage(message: String) {
        // A response can arrive after the view is gone. In that case no dialog is built.
        if (view == null) {
            return
        }
        AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.common_got_it, null)
                .show()
    }

    companion object {
        fun newInstance(): ReviewDeletionFragment {
            val fragment = ReviewDeletionFragment()
            // An empty arguments bundle; the fragment takes no parameters.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
