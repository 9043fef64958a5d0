/*
 * Picks the recommended users to show and pushes them to the view. A non-empty fixed list is used
 * as given. Otherwise, a school-based user search and a list of users shared on Twitter are
 * fetched on the io scheduler and zipped with the shared users first. The result is then
 * deduplicated by id, so a user found by both keeps the shared position. Results are delivered on
 * the main thread, and the subscription is handed to the view for disposal. Errors go to
 * ErrorIgnorer, so a failed load leaves the view unchanged.
 */
package com.zalvaza.himabu.follow.recommend

import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.share.SnsApp
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class RecommendPresenter(
        private val view: RecommendedUserView,
        private val config: HimabuConfig,
        private val userInteractor: AccountRepository,
        private val account: AccountManager,
        private var fixedUsers: List<User>
): RecommendedFollowMarker {

    fun loadUsers() {
        // Only an empty fixed list triggers the network load.
        val users: Single<List<User>> = if (fixedUsers.isEmpty()) {
            doLoadUsers()
        }
        else {
            Single.just(fixedUsers)
        }
        users
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConsumerAdapter(view::updateItems), ErrorIgnorer)
                .also(view::addDisposable)
    }

    private fun doLoadUsers(): Single<List<User>> {
        val searchedUsers =
                userInteractor.searchUsers(account.currentUser?.schoolType())
                        .map {
                            // Sets the minimum follower count: 0 on the THAI server type, else 20,
                            // so a user with 15 followers survives only on THAI. Survivors are
                            // ordered by most followers and capped at 25.
                            val coeff = if (config.serverType == HimabuConfig.ServerType.THAI)  0 else  20
                            it.users
                                    .filter { it.followersCount >= coeff }
                                    .sortedWith(FollowersCountComparator())
                                    .take(25)

                        }
                        .subscribeOn(
                                Schedulers.io()
                        )

        val sharedUsers =
                userInteractor.getSocialSharedUsers(
                        SnsApp.TWITTER,
                        null
                )
                        .map(WrapperUserExtractor)
                        .subscribeOn(Schedulers.io())

        // Maybe.zip completes empty if either source is empty, and toSingle then yields an empty
        // list. The combined list holds at most 30 users before deduplication.
        return Maybe.zip(searchedUsers, sharedUsers, UserIntersector)
                .map(UniqueUserFilter)
                .toSingle(emptyList())
    }

    private object WrapperUserExtractor: Function<List<UserWrapper>, List<User>> {
        override fun apply(response: List<UserWrapper>): List<User> {
            // Drops wrappers that have no user, then keeps the first five.
            return response.mapNotNull { it.user }.take(5)
        }
    }

    class FollowersCountComparator: Comparator<User> {
        /**
         * Comparing o2 to o1 gives descending order: for users with 50 and 30 followers, the one
         * with 50 comes first.
         */
        override fun compare(o1: User, o2: User) = o2.followersCount compareTo o1.followersCount
    }

    private object UserIntersector:
        BiFunction<List<User>, List<User>, List<User>> {
        override fun apply(
                searchUsers: List<User>,
                sharedUsers: List<User>
        ): List<User> {
            return sharedUsers + searchUsers
        }
    }

    private object UniqueUserFilter:
        Function<List<User>, List<User>> {
        /**
         * distinctBy keeps the first occurrence of each id, so a shared user wins over its
         * duplicate from the search.
         */
        override fun apply(it: List<User>): List<User> = it.distinctBy { it.id }
    }

    private object ErrorIgnorer: Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }
}
