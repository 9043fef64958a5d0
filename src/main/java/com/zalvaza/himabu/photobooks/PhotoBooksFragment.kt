/*
 * Shows photo books in a two-column staggered grid and opens PhotoBooksDialog when one is tapped.
 * Paging from BaseListFragment goes through loadPage to PhotoBooksPresenter, which fetches the
 * list and calls back showPhotoBooks, or showErrorDialog on failure. Item clicks go from
 * PhotoBookHolder through the presenter back to showPhotoBooksDialog, which hands the current
 * adapter items and the tapped position to the dialog.
 */
package com.zalvaza.himabu.photobooks

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedRectDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.api.response.PhotoBooksResponse.PhotoBook
import com.zalvaza.himabu.base.fragment.BaseListFragment
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get

class PhotoBooksFragment : BaseListFragment(), PhotoBooksView {

    override val adapter = BindingAdapter {
        PhotoBookHolder(imageLoader, presenter::onItemClick)
    }

    override val layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)

    override val itemDecorations = emptyList<RecyclerView.ItemDecoration>()

    /**
     * Created on first access, with ExternalApi resolved from Koin. The presenter keeps this
     * fragment as its view.
     */
    private val presenter by lazyNone {
        val api = get<ExternalApi>()
        PhotoBooksPresenter(this, api)
    }

    /**
     * Only index 0 triggers a fetch. Any later index requests nothing and only calls invoke to end
     * loading, since getPhotoBooks takes no index and returns the list in one call.
     */
    override fun loadPage(index: Int) {
        if (index == 0) {
            presenter.onIndexChanged(index)
        } else {
            invoke()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(ViewIdResources.recycleView)
        // Adds 3 dp of padding on each side of the grid, converted to pixels for the current
        // density.
        val padding = dpToPx(3f)
        recyclerView.setPadding(padding, padding, padding, padding)
    }

    override fun showPhotoBooks(items: List<PhotoBook>) {
        adapter.setItems(items)
    }

    override fun showPhotoBooksDialog(position: Int) {
        // Only PhotoBook entries are passed. The position is the tapped holder's bindingPosition.
        PhotoBooksDialog.newInstance(adapter.items.filterIsInstance<PhotoBook>(), position)
            .show(childFragmentManager, "photo_books_dialog")
    }

    /**
     * Grid cell for one book with a rounded surface background. The whole cell and its detail
     * button both report the cell's bindingPosition to onItemClick, so either tap opens the dialog
     * on that book.
     */
    class PhotoBookHolder(
        private val imageLoader: DefaultImageLoader,
        private val onItemClick: (Int) -> Unit,
    ) : ItemBinding<PhotoBook>(R.layout.item_photo_book) {

        override fun onAttach() = itemView.let { view ->

            view.background = RoundedRectDrawable(
                view.resources,
                R.color.surface,
                cornerRadius = 5f
            )

            view.bindClick {
                onItemClick(bindingPosition)
            }

            view.findViewById<ImageView>(ViewIdResources.buttonShowDetail).bindClick {
                onItemClick(bindingPosition)
            }
        }

        override fun bindItem(item: PhotoBook) {
            itemView.findViewById<TextView>(ViewIdResources.textTitle).text = item.title

            imageLoader.loadUrlCropped(
                itemView.findViewById(ViewIdResources.imageIcon),
                item.icon
            )
        }

        override fun matches(item: Any): Boolean {
            return item is PhotoBook
        }
    }

    companion object {

        /**
         * The arguments are an empty Bundle because the fragment takes no parameters.
         */
        fun newInstance(): PhotoBooksFragment {
            val fragment = PhotoBooksFragment()
            val arguments = Bundle()
            fragment.arguments = arguments
            return fragment
        }
    }
}
