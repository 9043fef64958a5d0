/*
 * Shows recommended users in a three-column staggered grid with every shown user preselected. The
 * presenter is built lazily from the fixed users in the arguments. It loads the list when the view
 * is created and returns results through updateItems, which fills the selection adapter. Paging
 * does nothing, so only the list the presenter delivers appears.
 */
package com.zalvaza.himabu.follow.recommend

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bralevio.webrtclib.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.userselect.UserSelectAdapter
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get

class RecommendedFollowFragment : BaseUserSelectionFragment(), RecommendedUserView {

    override val backgroundRes = R.color.transparent

    //region Properties

    private val presenter: RecommendPresenter by lazyNone {
        // Both !! hold when the fragment comes from newInstance, which always writes this key.
        val fixedUserIds = arguments!!.getString(ARGUMENT_FIXED_USERS)!!
        val fixedUsers = JsonParser.fromJson(fixedUserIds, Array<User>::class.java).asList()
        // Because this is lazy, arguments and account are read at first use in onViewCreated, not
        // at construction.
        RecommendPresenter(this, get(), get(), account, fixedUsers)
    }

    //endregion Properties

    //region View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(ViewIdResources.recycleView).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(ViewIdResources.recycleView).isVerticalScrollBarEnabled = false
        view.findViewById<RecyclerView>(ViewIdResources.recycleView).overScrollMode = View.OVER_SCROLL_NEVER
        presenter.loadUsers()

    }

    override fun updateItems(users: List<User>) {
        userAdapter.users = users
        // Every loaded user is marked selected, so by default all of them are followed.
        // notifyDataSetChanged then redraws the whole grid.
        userAdapter.selectedUsers = userAdapter.users
        userAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //endregion View

    //region Infinity Scroll

    override val layoutManager: StaggeredGridLayoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)

    /**
     * No further pages are requested; the grid holds only what updateItems supplies.
     */
    override fun loadPage(page: Int) = Unit

    override val itemDecorations: List<RecyclerView.ItemDecoration> = emptyList()

    /**
     * Built while the fragment is constructed, with detailed mode turned off.
     */
    override val userAdapter: UserSelectAdapter = UserSelectAdapter(get(), account.currentUser)
            .apply {detailedMode = false }

    override val adapter: RecyclerView.Adapter<*>
        get() = userAdapter

    //endregion Infinity Scroll

    //region Create

    companion object {
        private const val ARGUMENT_FIXED_USERS = "fixed_users"

        /**
         * With the default, an empty list is serialized, so the presenter always gets a list,
         * possibly empty.
         */
        fun newInstance(fixedUsers: List<User> = emptyList()): RecommendedFollowFragment {
            val fragment = RecommendedFollowFragment()
            fragment.arguments = Bundle().also {
                it.putString(ARGUMENT_FIXED_USERS, fixedUsers.toJson())
            }
            return fragment
        }
    }

    //endregion Create
}
