/*
 * Hosts a user-picking child fragment in a dialog and follows the users picked there. The caller's
 * fixed users arrive as JSON in the arguments, are parsed in onCreate and passed to
 * RecommendedFollowFragment when the view is built. That fragment reports picks through
 * onUsersSelected, which stores them and toggles the follow button. Pressing follow sends the
 * stored ids to the API off the main thread, posts Flags on success and dismisses. Subclasses
 * adjust behavior through the two open flags and updateFollowButton.
 */
package com.zalvaza.himabu.follow.recommend

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.format.toHtml
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.event.Flags
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class RecommendedFollowDialog : BaseFragment(), BaseUserSelectionFragment.UserSelectionListener {

    /**
     * Read by finishActivityIfNeeded; when true, both cancel and dismiss finish the host activity.
     */
    protected open val finishOnDismiss = false
    /**
     * Sent as the second value of the Flags event posted after a successful follow.
     */
    protected open val notifyOnFollow = false

    //region Properties

    private var fixedUsers: List<User> = emptyList()
    /**
     * Last list reported by the child fragment; it is empty until the first report, and the follow
     * request sends exactly these users' ids.
     */
    private var selectedUsers: List<User> = emptyList()

    //endregion Properties

    //region Utils

    private fun finishActivityIfNeeded() {
        if (finishOnDismiss) {
            activity?.finish()
        }
    }

    //endregion Utils

    //region Callback

    override fun onUsersSelected(selectedUsers: List<User>) {
        this.selectedUsers = selectedUsers

        // The button is disabled whenever the reported selection is empty.
        view!!.findViewById<TextView>(ViewIdResources.buttonFollow).isEnabled = selectedUsers.isNotEmpty()
        updateFollowButton(selectedUsers)
    }

    /**
     * Hook that runs after every selection change; this version keeps the label set in
     * onViewCreated.
     */
    protected open fun updateFollowButton(selectedUsers: List<User>) = Unit

    //endregion Callback

    //region LifeCycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments or no such key, fixedUsers stays empty. For example, createArguments
        // with two users stores a JSON array that parses back here to a two-user list.
        arguments?.getString(ARGUMENT_FIXED_USERS)?.also {
            fixedUsers = JsonParser.fromJson(it, Array<User>::class.java).asList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_recommend_follow, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden by default; subclasses that want the description make it visible after calling
        // super.
        view.findViewById<TextView>(ViewIdResources.textDescription).visibility = View.GONE
        view.findViewById<TextView>(ViewIdResources.textTitle).text = getString(R.string.recommend_follow_title)
        view.findViewById<TextView>(ViewIdResources.buttonFollow).text = getString(R.string.recommend_follow_button)
        view.findViewById<TextView>(ViewIdResources.buttonSkip).text = getString(R.string.common_not_now_with_emoji).toHtml()

        view.findViewById<TextView>(ViewIdResources.buttonSkip).setOnClickAction {
            dismiss()
        }
        view.findViewById<TextView>(ViewIdResources.buttonFollow).setOnThrottledClickListener {
            // The progress dialog stays up until doFinally, which runs after success and after
            // error alike.
            progressDialogManager.showMessageRes(R.string.common_loading)
            // The request runs on the IO scheduler and results come back on the main thread,
            // because dismiss and the error dialog touch the UI.
            val disposable = api.followUsers(selectedUsers.map { it.id })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { progressDialogManager.dismissDialog() }
                    .subscribe(
                            {
                                EventBus.getDefault().post(Flags(true, notifyOnFollow))
                                dismiss()
                            },
                            { e -> showErrorDialog(e, ErrorAction.Follow) }
                    )
            // The subscription is handed to addDisposable from the base fragment rather than being
            // kept here.
            addDisposable(disposable)
        }

        // Each time the view is created, whatever sits in layoutFragment is replaced with a new
        // child built from the parsed fixed users.
        childFragmentManager.beginTransaction()
                .replace(R.id.layoutFragment, RecommendedFollowFragment.newInstance(fixedUsers), "fragment")
                .commit()
    }

    /**
     * Cancel and dismiss both call finishActivityIfNeeded, so either way of closing ends the
     * activity when finishOnDismiss is set.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        finishActivityIfNeeded()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        finishActivityIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //endregion LifeCycle

    //region Create

    companion object {
        private const val ARGUMENT_FIXED_USERS = "fixed_users"
        /**
         * The key is left unset, so this dialog starts with no fixed users.
         */
        fun newInstance(): RecommendedFollowDialog {
            val fragment = RecommendedFollowDialog()
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * Stores the list as a JSON string under the key that onCreate reads back.
         */
        fun createArguments(fixedUsers: List<User>): Bundle {
            val args = Bundle()
            args.putString(ARGUMENT_FIXED_USERS, fixedUsers.toJson())
            return args
        }
    }

    //endregion Create
}
