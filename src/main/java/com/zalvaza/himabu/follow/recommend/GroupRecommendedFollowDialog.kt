/*
 * Variant of the recommended-follow dialog with its own title, whose follow button label is
 * rewritten with the selection count on every selection change. It keeps the base flags, so
 * dismissing leaves the activity open.
 */
package com.zalvaza.himabu.follow.recommend

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.User

class GroupRecommendedFollowDialog : RecommendedFollowDialog() {
    override fun updateFollowButton(selectedUsers: List<User>) {
        // Runs from onUsersSelected, so with three users picked the label is the group string
        // formatted with 3. view!! requires the view to exist.
        view!!.findViewById<TextView>(ViewIdResources.buttonFollow).text = getString(R.string.recommend_follow_button_group, selectedUsers.size)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIdResources.textTitle).text = getString(R.string.recommend_follow_title_group)
    }

    //region Create

    companion object {
        fun newInstance(fixedUsers: List<User>): GroupRecommendedFollowDialog {
            val dialog = GroupRecommendedFollowDialog()
            dialog.arguments = RecommendedFollowDialog.createArguments(fixedUsers)
            return dialog
        }
    }

    //endregion Create

}
