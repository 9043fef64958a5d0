/*
 * Lists users with the admin role below a guide header. loadPage searches on the io scheduler and
 * delivers results on the main thread. There, showUsers puts the header first and passes the list
 * to the adapter, and any error opens an error dialog. Tapping a row opens that user's profile.
 * The action button toggles follow and then redraws the whole list.
 */
package com.zalvaza.himabu.admin

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.items.GuideHeaderDelegate
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class AdminsFragment : BaseListFragment() {
    private val userInteractor: AccountRepository by inject()
    /**
     * Two item factories, one for user rows and one for the header. Each user row gets two
     * injected dependencies, the profile-opening click handler and the follow toggle.
     */
    private val listAdapter = BindingAdapter(
        {
            UserActionItemHolder(
                get(),
                get(),
                getActionButtonType = ::getUserActionButtonType,
                onItemClick = { navigator.openUserProfile(it) },
                onActionClick = ::toggleFollow
            )
        },
        ::GuideHeaderDelegate
    )

    override val emptyTitle: String get() {
        return getString(R.string.common_empty_title)
    }

    override val emptyMessage: String get() {
        return getString(R.string.common_empty_description)
    }

    override fun loadPage(page: Int) {
        addDisposable(
            userInteractor.searchUsers(roles = "admin")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { invoke() }
                .subscribe({
                    showUsers(it.users)
                }, { showErrorDialog(it) })
        )
    }

    override val adapter: BindingAdapter get() {
        return listAdapter
    }

    /**
     * Every row gets null as its follow state.
     */
    private fun getUserActionButtonType(user: User): FollowButton.FollowState? {
        return null
    }

    private fun toggleFollow(user: User) {
        addDisposable(
            profile.toggleFollow(requireContext(), user)
                .subscribe({
                    // Success and error both redraw every row, so the buttons match the latest
                    // user state either way.
                    adapter.notifyDataSetChanged()
                }, {
                    adapter.notifyDataSetChanged()
                })
        )
    }

    private fun showUsers(users: List<User>) {
        val header = GuideHeaderDelegate.GuideHeaderItem(getString(R.string.admin_description), false)
        // The header always comes first. For example, three admins give four items, with the
        // header at position 0.
        adapter.setItems(listOf(header) + users)
    }
}
