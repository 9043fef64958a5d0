/*
 * Holds the displayed user and routes header taps to ProfileView. The route depends on whether the
 * profile is the signed-in user's own and whether it has an icon. setUser must run first, because
 * until then isSelf is false and user is null. One Throttle instance serves both tap handlers.
 */
package com.zalvaza.himabu.school

import app.qr.util.Throttle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.model.realm.User

class ProfilePresenter(
    private val view: ProfileView,
    private val account: AccountManager,
    private val prefs: AppPreferences,
) : Presenter {
    private val busyGuard = Throttle()

    private var user: User? = null
    var isSelf = false
        private set

    /**
     * This is false when no user is set, and otherwise true if the user's id is in the stored
     * recommended list.
     */
    val isFavorite: Boolean
        get() = user?.let { prefs.recommendedUserIdList.contains(it.id) } ?: false

    fun getUser(): User? = user

    fun setUser(user: User?) {
        this.user = user
        // This compares against the current account by equality, so a null user with no signed-in
        // account gives true.
        isSelf = user == account.currentUser
    }

    fun onActionClick() {
        busyGuard.runUnlessThrottled {
            if (isSelf) {
                view.openEditProfile()
            } else {
                view.showUserMenu()
            }
        }
    }

    fun onIconClick() {
        // This only reads the shared throttle, unlike onActionClick, which runs through
        // runUnlessThrottled.
        if (busyGuard.isThrottled()) return

        if (account.currentUser != null) {
            val user = getUser()
            if (user != null) {
                val profileIcon = user.profileIcon
                // An empty string counts as no icon. An own profile with an icon gets a two-option
                // dialog, and one without opens the picker. Another user's icon is shown, and
                // another user without an icon gets nothing.
                val hasIcon = profileIcon != null && profileIcon.isNotEmpty()
                if (isSelf && hasIcon) {
                    view.showOptionsDialog(
                        intArrayOf(R.string.profile_user_photo_show, R.string.profile_edit),
                    ) { which ->
                        if (which == 0) {
                            view.showProfileIcon(user.profileIcon!!, false)
                        } else {
                            view.openPhotoPicker()
                        }
                    }
                } else if (isSelf && !hasIcon) {
                    view.openPhotoPicker()
                } else if (!isSelf && hasIcon) {
                    view.showProfileIcon(user.profileIcon!!, true)
                }
            }
        }
    }
}
