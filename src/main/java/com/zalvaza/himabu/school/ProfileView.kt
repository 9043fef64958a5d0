/*
 * Actions that ProfilePresenter asks the screen to perform; onSelect receives the index of the
 * chosen option.
 */
package com.zalvaza.himabu.school

interface ProfileView {
    fun showProfileIcon(
        icon: String,
        canEdit: Boolean,
    )

    fun showOptionsDialog(
        options: IntArray,
        onSelect: (Int) -> Unit,
    )

    fun openEditProfile()

    fun openPhotoPicker()

    fun showUserMenu()
}
