/*
 * Shows one tutorial page, chosen by a "type" string that newInstance stores in the arguments and
 * onCreate reads before any view exists. onViewCreated fills the title, description and image for
 * the welcome, circle and post pages. The follow page hides those views and puts a
 * recommended-follow child fragment in the content frame instead. The host reads the picked users
 * through getSelectedUsers, and onFinished fires once the user-selection listener reports a
 * selection.
 */
package com.zalvaza.himabu.account.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.follow.recommend.RecommendedFollowFragment
import com.zalvaza.himabu.format.toHtml
import com.zalvaza.himabu.model.realm.User
import jp.bralevio.android.utils.view.lazyNone

class TutorialFragment : BaseFragment(), BaseUserSelectionFragment.UserSelectionListener {
    /**
     * Starts as a no-op, so a selection reported before the host assigns a callback does nothing.
     */
    var onFinished: () -> Unit = {}

    /**
     * Kept when there are no arguments or they hold no "type" string.
     */
    private var tutorialType: String = "type_welcome"
    /**
     * Built on first access, so the child attached in the follow branch is the same instance that
     * getSelectedUsers and refreshRecommendations use.
     */
    private val recommendedFollowFragment by lazyNone { RecommendedFollowFragment.newInstance() }

    /**
     * The list itself is not used; any reported selection only signals that the tutorial is done.
     */
    override fun onUsersSelected(selectedUsers: List<User>) {
        onFinished.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            // Only a non-null string replaces the default, so a missing key leaves the welcome
            // page.
            it.getString("type")?.let { type -> tutorialType = type }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A type that matches no branch leaves the layout exactly as inflated.
        when (tutorialType) {
            "type_welcome" -> {
                requireView().findViewById<TextView>(ViewIdResources.textTutorialTitle).text =
                    getString(R.string.first_tutorial_title_1).toHtml()
                requireView().findViewById<TextView>(ViewIdResources.textTutorialDescription).text =
                    getString(R.string.first_tutorial_description_1).toHtml()
                requireView().findViewById<ImageView>(ViewIdResources.imageTutorial)
                    .setImageResource(2131231489)
            }
            "type_circle" -> {
                requireView().findViewById<TextView>(ViewIdResources.textTutorialTitle).text =
                    getString(R.string.first_tutorial_title_2).toHtml()
                requireView().findViewById<TextView>(ViewIdResources.textTutorialDescription).text =
                    getString(R.string.first_tutorial_description_2).toHtml()
                requireView().findViewById<ImageView>(ViewIdResources.imageTutorial)
                    .setImageResource(2131231487)
            }
            "type_follow" -> {
                requireView().findViewById<TextView>(ViewIdResources.textTutorialTitle).text =
                    getString(R.string.first_tutorial_title_3).toHtml()
                requireView().findViewById<TextView>(ViewIdResources.textTutorialDescription).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(ViewIdResources.imageTutorial).visibility = View.GONE
                // The frame is emptied first, so the child fragment's view is the only content
                // shown there.
                requireView().findViewById<FrameLayout>(ViewIdResources.layoutTutorialContent).removeAllViews()
                // Replacing under the tag "fragment" leaves one child in the frame even if this
                // branch runs again.
                childFragmentManager.beginTransaction()
                    .replace(R.id.layoutTutorialContent, recommendedFollowFragment, "fragment")
                    .commit()
            }
            "type_post" -> {
                requireView().findViewById<TextView>(ViewIdResources.textTutorialTitle).text =
                    getString(R.string.first_tutorial_title_4).toHtml()
                requireView().findViewById<TextView>(ViewIdResources.textTutorialDescription).text =
                    getString(R.string.first_tutorial_description_4).toHtml()
                requireView().findViewById<ImageView>(ViewIdResources.imageTutorial)
                    .setImageResource(2131231488)
            }
        }
    }

    fun refreshRecommendations() {
        // The child's showUsers is called with an empty list.
        recommendedFollowFragment.showUsers(emptyList())
    }

    fun getSelectedUsers(): List<User> {
        // Reads the selection held by the child fragment.
        return recommendedFollowFragment.selectedUsers
    }

    companion object {
        /**
         * Uses the same "type" key that onCreate reads. Values kept in the arguments bundle are
         * restored when the fragment is recreated.
         */
        fun newInstance(type: String): TutorialFragment {
            val args = Bundle()
            args.putString("type", type)
            val fragment = TutorialFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
