/*
 * Variant of the recommended-follow dialog that shows the description hidden by the base class and
 * uses its own call texts. Dismissing or canceling it finishes the host activity, and a successful
 * follow posts Flags with true as the second value.
 */
package com.zalvaza.himabu.follow.recommend

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.User

class CallRecommendedFollowDialog : RecommendedFollowDialog() {
    override val finishOnDismiss = true
    override val notifyOnFollow = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The base onViewCreated sets this view to GONE, so super must run first for this to
        // stick.
        view.findViewById<TextView>(ViewIdResources.textDescription).visibility = View.VISIBLE
        view.findViewById<TextView>(ViewIdResources.textTitle).text = getString(R.string.recommend_follow_title_call)
        view.findViewById<TextView>(ViewIdResources.textDescription).text = getString(R.string.recommend_follow_description_call)
    }

    //region Create

    companion object {
        fun newInstance(fixedUsers: List<User>): CallRecommendedFollowDialog {
            val dialog = CallRecommendedFollowDialog()
            dialog.arguments = RecommendedFollowDialog.createArguments(fixedUsers)
            return dialog
        }
    }

    //endregion Create

}
