/*
 * Drives the footprint list: it loads pages of footprints from the API, filters them and hands one
 * header item plus the accumulated rows to the view. The mode flag switches between the user's own
 * visits and visits to them, which changes the header, the row button state, the empty message and
 * what a row click does. Loading, deleting and banner clicks all update the cursor and list fields
 * before calling renderList. Subscriptions are handed to the view through addDisposable, with
 * network work on the io scheduler and state changes on the main thread.
 */
package com.zalvaza.himabu.notification.footprint

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.items.ActionHeaderDelegate.ActionHeaderItem
import com.zalvaza.himabu.items.GuideHeaderDelegate.GuideHeaderItem
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.model.Footprint
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.FollowUseCase
import android.widget.Toast
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class FootprintPresenterImpl(
    private val view: FootprintView,
    private val isMine: Boolean,
    private val navigator: Navigator,
    private val prefs: AppPreferences,
    private val account: AccountManager,
    private val profile: FollowUseCase,
    private val api: HimabuApi
) : FootprintPresenter {

    /**
     * Holds the id of the last raw entry of the latest page, where null means start from the
     * beginning; requesting page 0 resets it.
     */
    private var nextCursor: Long? = null
    /**
     * Holds the filtered entries shown under the header; page 0 replaces them and later pages
     * append to them.
     */
    private var footprints = listOf<Footprint>()
    /**
     * In own-visits mode a row click starts deletion; otherwise it toggles following the entry's
     * user.
     */
    fun onFootprintClick(footprint: Footprint) {
        if (isMine) {
            deleteFootprint(footprint)
        } else {
            showProfileDialog(footprint.user!!)
        }
    }

    fun onUserClick(footprint: Footprint) {
        navigator.openUserProfile(footprint.user!!)
    }

    /**
     * Only VIP users get the delete flow, and everyone else gets the VIP prompt. The request runs
     * only if the confirmation emits true; false filters the chain to empty. Success removes the
     * entry locally and re-renders without a reload, and a failure shows a short toast.
     */
    private fun deleteFootprint(footprint: Footprint) {
        val user = account.currentUser!!
        if (user.vip) {
            view.addDisposable(
                view.observeVipConfirm()
                    .filter { it }
                    .observeOn(Schedulers.io())
                    .flatMap { api.deleteFootPrint(user.id, footprint.id).andThen(Maybe.just(true)) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        footprints -= footprint
                        renderList()
                    }, { e ->
                        Toast.makeText(view.requireContext(), e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
                    })
            )
        } else {
            view.showVipRequired()
        }
    }

    fun getActionType(footprint: Footprint): FollowButton.FollowState {
        return if (isMine) {
            FollowButton.FollowState.RemoveFootprint
        } else {
            FollowButton.FollowState.fromUser(footprint.user!!)
        }
    }

    /**
     * The flag is cleared before rendering so the header has already left the privacy banner when
     * settings open.
     */
    private fun onPrivacySettingsClick() {
        prefs.shouldShowFootprintSettingBanner = false
        renderList()
        navigator.openPrivacySettings()
    }

    private val vipBanner = ActionHeaderItem(
        R.drawable.ic_footprint, R.color.ic_blue,
        R.string.footprint_vip_promote_banner_title, R.string.footprint_vip_promote_banner_description,
        R.string.vip_become_vip_short
    ) { navigator.openVip() }

    private val privacyBanner = ActionHeaderItem(
        R.drawable.ic_footprint, R.color.ic_blue,
        R.string.footprint_privacy_setting_banner_title, R.string.footprint_privacy_setting_banner_description,
        R.string.footprint_privacy_setting_banner_button
    ) { onPrivacySettingsClick() }

    /**
     * Built during construction, so the view must resolve strings by the time the presenter
     * exists.
     */
    private val guideItem = GuideHeaderItem(
        view.getString(
            if (isMine) R.string.notification_tab_my_footprint_guide else R.string.notification_tab_footprint_guide
        ), true
    )

    /**
     * Always returns exactly one item. In own-visits mode, a non-VIP user gets the VIP banner and
     * a VIP gets the privacy banner until it is dismissed. Every other case gets the guide item.
     */
    private fun buildHeaderItems(): List<Any> {
        val user = account.currentUser!!
        return listOf(
            when {
                isMine && !user.vip -> vipBanner
                isMine && user.vip && prefs.shouldShowFootprintSettingBanner -> privacyBanner
                else -> guideItem
            }
        )
    }


    fun getEmptyMessage() = if (isMine) R.string.footprint_my_empty_description else R.string.footprint_empty_description

    /**
     * With no signed-in user, the list is emptied and shown without a request. doFinally
     * re-renders and calls the view's callback after both success and error, and errors are
     * otherwise swallowed.
     */
    fun loadFootprints(page: Int) {
        val user = account.currentUser
        val isFirst = page == 0
        if (isFirst) {
            nextCursor = null
        }
        if (user == null) {
            footprints = listOf()
            renderList()
            view.invoke()
            return
        }
        val limit = 50
        val visitType = if (isMine) "visiting" else null
        view.addDisposable(
            api.getFootPrints(nextCursor, limit, visitType)
                .subscribeOn(Schedulers.io())
                .map { response ->
                    // Drop entries without a visible user and keep one entry per user
                    val filtered = response.footprints
                        .filter { it.user != null && !account.isUserHidden(it.user!!) }
                        .distinctBy { it.user }
                    // The cursor comes from the last raw entry, taken before filtering. For
                    // example, ids 10, 9 and 8 for users u1, u2 and u1 give rows u1@10 and u2@9
                    // with cursor 8. An empty page gives null, which keeps the stored cursor.
                    filtered to response.footprints.lastOrNull()?.id
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { renderList(); view.invoke() }
                .subscribe({ (footprints, cursor) ->
                    nextCursor = cursor ?: nextCursor
                    this.footprints = if (isFirst) footprints else this.footprints + footprints
                }, IgnoreLoadErrorConsumer)
        )
    }

    private fun renderList() {
        view.showItems(buildHeaderItems(), footprints)
    }

    /**
     * Toggles following through the use case and re-renders when it emits so the row buttons
     * refresh; errors are ignored.
     */
    private fun showProfileDialog(user: User) {
        view.addDisposable(
            profile.toggleFollow(view.requireContext(), user)
                .subscribe({ renderList() }, IgnoreProfileErrorConsumer)
        )
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }

    private object IgnoreLoadErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }

    private object IgnoreProfileErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }
}
