/*
 * Shows a paged list of the users one user follows, or of that user's followers, as chosen by the
 * parcelized Args. onCreate decodes an optional target user from JSON, may refresh the signed-in
 * account, and requests the first page. Each response replaces or extends the held list and goes
 * through refreshFollowers into the adapter. Row buttons come from account state, and toggling a
 * follow redraws the rows and the title.
 */
package com.zalvaza.himabu.follow.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.request.SearchUsersRequest
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.items.CommonHeaderDelegate
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.SearchCriteria
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.getArgs as parseParcelable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class FollowFragment : BaseListFragment() {

    @Parcelize
    class Args(
        val isFollowing: Boolean,
        val searchKeyword: String = "",
        val isIncludeSelf: Boolean = true,
        val userJson: String? = null,
        val isForceRefresh: Boolean = false,
        val isFromNotification: Boolean = false
    ) : Parcelable

    private val userInteractor by inject<AccountRepository>()

    /**
     * Lazy, so arguments are read on first use; the !! throws if the fragment was created without
     * arguments.
     */
    private val args by lazy {
        arguments!!.parseParcelable<Args>()
    }

    /**
     * The user whose list is shown; null falls back to the signed-in account when loading.
     */
    private var user: User? = null
    private var followers = listOf<User>()
    /**
     * True while the last response carried a lastFollowId, which also makes the base class reload
     * on resume.
     */
    private var hasMorePages = false

    override val adapter = BindingAdapter(
        {
            UserActionItemHolder(
                account = account,
                schoolSystem = get<SchoolTypeConfig>(),
                getActionButtonType = ::getUserActionButtonType,
                onItemClick = { navigator.openUserProfile(it) },
                onActionClick = ::toggleFollow
            )
        },
        ::CommonHeaderDelegate
    )

    override val emptyIconRes: Int
        get() = R.drawable.img_empty_friend

    override val emptyTitle: String
        get() = getString(if(args.isFollowing) R.string.following_empty_title else R.string.follower_empty_title)

    override val emptyMessage: String
        get() = getString(if(args.isFollowing) R.string.following_empty_description else R.string.follower_empty_description)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = args.userJson?.let { JsonParser.fromJson(it, User::class.java) }
        // Fetches fresh account counts so the title can be rebuilt with them; a failed refresh is
        // ignored and the title stays unset.
        if (args.isFromNotification) {
            addDisposable(
                userInteractor.refreshUser()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { refreshTitle() }
                    ) {}
            )
        }

        // Page 1 counts as a load-more in loadPage, but the held list starts empty, so the first
        // result is the same either way.
        loadPage(if (args.isIncludeSelf) 1 else 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showEmptyAction(R.string.common_search, R.color.button_bg_blue, R.color.text_1_on_dark) { navigator.openSearch() }
        refreshTitle()
    }

    override val alwaysRefreshOnResume get() = hasMorePages

    /**
     * Returns null for the signed-in user's own row, so that row gets no follow state.
     */
    private fun getUserActionButtonType(user: User) =
        if (user == account.currentUser) null
        else FollowButton.FollowState.fromUser(user)

    /**
     * Failures are swallowed; on success the whole list and the title are redrawn.
     */
    private fun toggleFollow(user: User) {
        addDisposable(
            profile.toggleFollow(requireContext(), user)
                .subscribe(
                    { adapter.notifyDataSetChanged(); refreshTitle() },
                    { }
                )
        )
    }

    override fun loadPage(page: Int) {
        val loadMore = page > 0
        val currentUser = account.currentUser
        val keyword = args.searchKeyword.takeIf { it.isNotBlank() }
        val request = SearchUsersRequest(keyword?.let { SearchCriteria(it) })

        val call = if (args.isFollowing) {
            api.getUserFollowings(
                (user ?: currentUser)?.id ?: invoke().let { return },
                lastPageKey,
                request
            )
        } else {
            // Stores the fallback so that later pages query the same user; the followings branch
            // does not store it.
            if (user == null) user = currentUser
            api.getUserFollowers(
                user?.id ?: invoke().let { return },
                lastPageKey,
                request
            )
        }

        // doFinally calls invoke() after both success and error.
        addDisposable(
            call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { invoke() }
                .subscribe(
                    {
                        val users = it.users
                        // A null lastFollowId keeps the old key and marks the list as finished.
                        lastPageKey = it.lastFollowId ?: lastPageKey
                        hasMorePages = it.lastFollowId != null
                        // For example, 20 held users plus a 20-user page gives 40 for a load-more,
                        // while page 0 replaces the list.
                        followers = if (loadMore) followers + users else users
                        refreshFollowers()
                    },
                    {}
                )
        )
    }

    private fun refreshTitle() {
        val currentUser = account.currentUser
        // Only the notification entry sets a title, and it uses the signed-in account's counts,
        // not those of the user being shown.
        if (currentUser != null && args.isFromNotification) {
            requireActivity().title = if (args.isFollowing) {
                getString(R.string.common_following_list_title, currentUser.followingsCount)
            } else {
                getString(R.string.common_follower_list_title, currentUser.followersCount)
            }
        }
    }

    private fun refreshFollowers() {
        adapter.setItems(
            if (args.isForceRefresh && followers.isNotEmpty()) {
                // The five most recent followers under their own header, then the full list
                listOf(
                    CommonHeaderDelegate.CommonHeaderItem.fromResId(R.string.follow_recently_follower_list)
                ) + followers.take(5) +
                    CommonHeaderDelegate.CommonHeaderItem.fromResId(R.string.follow_my_follower_list) +
                    followers
            } else {
                followers
            }
        )
    }

    companion object
}
