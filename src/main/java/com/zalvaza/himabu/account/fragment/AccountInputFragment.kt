/*
 * Shows one of several account forms in a single fragment, and the host activity triggers
 * submission by calling submit(). An integer mode read from the arguments decides which fields
 * onViewCreated shows. The same mode decides which AccountRepository or api call submit() makes.
 * While the form is open, a combined text stream tells the host, through AccountInputListener,
 * whether saving should be enabled. Finished requests show a progress dialog until the call ends,
 * then report back through onFinished, an error dialog, or, for the two login-style modes, a
 * LoginSuccessEvent on EventBus.
 */
package com.zalvaza.himabu.account.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.imageloader.drawable.RoundedIconDrawable
import app.imageloader.ignoreResult
import app.imageloader.text.EmojiDetector
import com.jakewharton.rxbinding2.widget.RxTextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import de.greenrobot.event.EventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import org.koin.android.ext.android.inject

/**
 * The host activity must implement AccountInputListener, and the mode must arrive through
 * newInstance so the right fields and request are chosen.
 */
class AccountInputFragment : BaseFragment() {

    /**
     * This is assigned only in onAttach, from the host context, and every callback to the host
     * goes through it with a safe call.
     */
    private var listener: AccountInputListener? = null
    /**
     * Defaults to 0, which is the mail-and-password login branch, whenever the arguments carry no
     * "mode" entry.
     */
    private var mode: Int = 0
    /**
     * Resolved lazily by Koin on first use, which happens inside submit() for modes 0 to 4.
     */
    private val userInteractor: AccountRepository by inject()

    /**
     * onSaveEnabledChanged receives every result of the combined field check built in
     * onViewCreated. onFinished is called after a successful request, or in mode 0 when
     * MainActivity cannot be started.
     */
    interface AccountInputListener {
        fun onSaveEnabledChanged(enabled: Boolean)
        fun onFinished()
    }

    /**
     * Posted on the default EventBus only after successful requests in modes 0 and 1.
     */
    class LoginSuccessEvent

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time so that the later listener calls never depend on a host that
        // lacks the callbacks.
        if (context !is AccountInputFragment.AccountInputListener) {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
        @Suppress("RedundantCast")
        listener = context as AccountInputFragment.AccountInputListener?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, mode stays at its default of 0.
        arguments?.let {
            mode = it.getInt("mode", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_input, container, false)
    }

    @Suppress("TYPE_INFERENCE_ONLY_INPUT_TYPES_WARNING")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each ViewIdResources id is nullable, so the !! throws at view creation if an id was
        // never set.
        val mailEditText = requireView().findViewById<EditText>(ViewIdResources.mailEditText!!)
        mailEditText.setStartIcon(R.drawable.ic_mail)
        val idEditText = requireView().findViewById<EditText>(ViewIdResources.idEditText!!)
        idEditText.setStartIcon(R.drawable.ic_id_card)
        val passwordEditText = requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!)
        passwordEditText.setStartIcon(R.drawable.ic_lock)
        val newPasswordEditText =
            requireView().findViewById<EditText>(ViewIdResources.newPasswordEditText!!)
        newPasswordEditText.setStartIcon(R.drawable.ic_lock)
        val confirmPasswordEditText =
            requireView().findViewById<EditText>(ViewIdResources.confirmPasswordEditText!!)
        confirmPasswordEditText.setStartIcon(R.drawable.ic_lock)

        val newPasswordLayout =
            requireView().findViewById<RelativeLayout>(ViewIdResources.newPasswordLayout!!)
        // The new-password and confirm fields, together with their layouts, are shown only in mode
        // 4.
        newPasswordLayout.visibility = if (mode == 4) View.VISIBLE else View.GONE
        newPasswordEditText.visibility = if (mode == 4) View.VISIBLE else View.GONE
        val confirmPasswordLayout =
            requireView().findViewById<RelativeLayout>(ViewIdResources.confirmPasswordLayout!!)
        confirmPasswordLayout.visibility = if (mode == 4) View.VISIBLE else View.GONE
        confirmPasswordEditText.visibility = if (mode == 4) View.VISIBLE else View.GONE

        // Resulting visible fields per mode: 0 shows mail and password; 1 shows id, mail and
        // password; 2 shows id only; 3 shows mail and password plus the header and forgot button;
        // 4 shows password, new and confirm plus the header and forgot button; 5 shows mail only.
        idEditText.visibility = if (mode == 1 || mode == 2) View.VISIBLE else View.GONE
        val header = requireView().findViewById<LinearLayout>(ViewIdResources.header!!)
        header.visibility = if (mode == 3 || mode == 4) View.VISIBLE else View.GONE
        val forgotButton = requireView().findViewById<TextView>(ViewIdResources.forgotButton!!)
        forgotButton.visibility = if (mode == 3 || mode == 4) View.VISIBLE else View.GONE
        mailEditText.visibility = if (mode == 2 || mode == 4) View.GONE else View.VISIBLE
        val passwordLayout = requireView().findViewById<RelativeLayout>(ViewIdResources.passwordLayout!!)
        passwordLayout.visibility = if (mode == 2 || mode == 5) View.GONE else View.VISIBLE
        passwordEditText.visibility = if (mode == 2 || mode == 5) View.GONE else View.VISIBLE

        // All three eye icons get the same tinted drawable, and togglePasswordVisibility later
        // flips their activated state.
        for (view in listOf<ImageView>(
            requireView().findViewById<ImageView>(ViewIdResources.passwordToggleButton!!),
            requireView().findViewById<ImageView>(ViewIdResources.newPasswordToggleButton!!),
            requireView().findViewById<ImageView>(ViewIdResources.confirmPasswordToggleButton!!)
        )) {
            view.setImageDrawable(
                    requireContext().getTintedDrawable(R.drawable.ic_eye, R.color.ic_2, R.color.ic_blue))

        }

        // The id hint is built from the application label followed by "ID".
        val label = activity?.let { getString(it.applicationInfo.labelRes) }
        idEditText.hint = label + "ID"
        // With no current user, the id text and the header text are both set to null.
        val user = account.currentUser
        idEditText.setText(user?.username)
        val headerTextView =
            requireView().findViewById<TextView>(ViewIdResources.headerTextView!!)
        headerTextView.text = user?.email
        // Only mode 5 pre-fills the mail field, using the current user's address.
        if (user != null && mode == 5) {
            mailEditText.setText(user.email)
        }
        if (mode == 3) {
            mailEditText.hint = getString(R.string.account_mail_new)
        }

        val passwordToggleButton = requireView().findViewById<ImageView>(ViewIdResources.passwordToggleButton!!)
        passwordToggleButton.setOnClickAction {
            val passwordEditText =
                requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!)
            val passwordToggleButton =
                requireView().findViewById<ImageView>(ViewIdResources.passwordToggleButton!!)
            togglePasswordVisibility(passwordEditText, passwordToggleButton)
        }
        val newPasswordToggleButton =
            requireView().findViewById<ImageView>(ViewIdResources.newPasswordToggleButton!!)
        newPasswordToggleButton.setOnClickAction {
            val newPasswordEditText =
                requireView().findViewById<EditText>(ViewIdResources.newPasswordEditText!!)
            val newPasswordToggleButton =
                requireView().findViewById<ImageView>(ViewIdResources.newPasswordToggleButton!!)
            togglePasswordVisibility(newPasswordEditText, newPasswordToggleButton)
        }
        val confirmPasswordToggleButton =
            requireView().findViewById<ImageView>(ViewIdResources.confirmPasswordToggleButton!!)
        confirmPasswordToggleButton.setOnClickAction {
            val confirmPasswordEditText =
                requireView().findViewById<EditText>(ViewIdResources.confirmPasswordEditText!!)
            val confirmPasswordToggleButton =
                requireView().findViewById<ImageView>(ViewIdResources.confirmPasswordToggleButton!!)
            togglePasswordVisibility(confirmPasswordEditText, confirmPasswordToggleButton)
        }

        // Saving is enabled only while every visible field holds more than two characters
        Observable.combineLatest(
            listOf(idEditText, mailEditText, passwordEditText, newPasswordEditText, confirmPasswordEditText)
                .filter { it.visibility == View.VISIBLE }
                .map { RxTextView.textChanges(it) },
            Function<Array<Any>, Boolean> { args ->
                args.fold(true) { allValid, arg ->
                    val text = arg as CharSequence
                    // Each emission folds over the latest text of every field that was visible at
                    // view creation. For example, texts "abc" and "ab" give true && 3 > 2, which
                    // is true, then true && 2 > 2, which is false. Because of the filter, the set
                    // of checked fields is fixed per mode, and the host gets no value until every
                    // checked field has emitted.
                    allValid && text.length > 2
                }
            })
            .subscribe({
                // Forwards each validity result as it arrives, so the host can enable or disable
                // its save action.
                listener?.onSaveEnabledChanged(it)
            }, {
            })
            .ignoreResult()

        // Opens the input screen again with mode 5, whose only visible field is mail.
        forgotButton.setOnClickAction {
            navigator.openAccountInput(5)
        }
    }

    /**
     * Called by the host and needs a created view, because requireView throws otherwise. The mail
     * check runs before the progress dialog is shown. After that, every branch must dismiss the
     * dialog, either in doFinally or directly.
     */
    fun submit() {
        val mailEditText = requireView().findViewById<EditText>(ViewIdResources.mailEditText!!)
        if (mailEditText.visibility == View.VISIBLE) {
            // An invalid address shows a dialog and returns early, so no progress dialog is left
            // open.
            if (!EmojiDetector.isMail(requireView().findViewById<EditText>(ViewIdResources.mailEditText!!).text)) {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.account_mail_wrong)
                    .setPositiveButton(R.string.common_got_it, null)
                    .show()
                return
            }
        }

        // From here on, doFinally dismisses the dialog on success, on error and on disposal. Mode
        // 4's mismatch path and the else branch dismiss it themselves.
        progressDialogManager.showMessageRes(R.string.common_loading)
        val user = account.currentUser

        // ログイン系
        when (mode) {
            // Logs in with the mail and password texts. The work runs on the io scheduler because
            // of subscribeOn, and the callbacks run on the main thread.
            0 -> {
                addDisposable(userInteractor.loginWithEmail(
                    requireView().findViewById<EditText>(ViewIdResources.mailEditText!!).text.toString(),
                    requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!).text.toString()
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally {
                        progressDialogManager.dismissDialog()
                    }
                    .subscribe({
                        EventBus.getDefault().post(LoginSuccessEvent())
                        // On success, MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP instead
                        // of calling onFinished. onFinished is only the fallback when no activity
                        // can handle the intent.
                        try {
                            requireContext().startActivity(
                                Intent(
                                    context,
                                    MainActivity::class.java
                                ).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
                        } catch (ignore: ActivityNotFoundException) {
                            listener?.onFinished()
                        }
                    }, {
                        showErrorDialog(it)
                    }))
            }
            // Requires a current user, since the !! below throws otherwise.
            1 -> {
                val password =
                    requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!).text.toString()
                // The current password is only sent when the account already has an e-mail address
                val currentPassword = if (user!!.email.isNullOrEmpty()) null else password
                addDisposable(userInteractor.saveAccountWithEmail(
                    mailEditText.text.toString(),
                    requireView().findViewById<EditText>(ViewIdResources.idEditText!!).text.toString(),
                    password,
                    currentPassword
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally {
                        progressDialogManager.dismissDialog()
                    }
                    .subscribe({
                        EventBus.getDefault().post(LoginSuccessEvent())
                        listener?.onFinished()
                    }, {
                        showErrorDialog(it)
                    }))
            }
            // 登録系
            2 -> {
                // Sends the current nickname, which must be non-null, together with the typed id.
                // The other slots get null and false, so only the id text comes from the form.
                addDisposable(userInteractor.updateUser(
                    user!!.nickname!!, null, null, null, null, null, null, null,
                    requireView().findViewById<EditText>(ViewIdResources.idEditText!!).text.toString(),
                    false
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally {
                        progressDialogManager.dismissDialog()
                    }
                    .subscribe({
                        listener?.onFinished()
                    }, {
                        showErrorDialog(it)
                    }))
            }
            // 登録系
            3 -> {
                // The password text is passed in both the third and fourth positions, and the id
                // slot is null.
                addDisposable(userInteractor.saveAccountWithEmail(
                    requireView().findViewById<EditText>(ViewIdResources.mailEditText!!).text.toString(),
                    null,
                    requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!).text.toString(),
                    requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!).text.toString()
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally {
                        progressDialogManager.dismissDialog()
                    }
                    .subscribe({
                        listener?.onFinished()
                    }, {
                        showErrorDialog(it)
                    }))
            }
            // 登録系
            4 -> {
                // The mismatch check runs before any request. Because no stream is created on that
                // path, the progress dialog is dismissed by hand.
                val newPasswordEditText =
                    requireView().findViewById<EditText>(ViewIdResources.newPasswordEditText!!)
                val confirmPasswordEditText =
                    requireView().findViewById<EditText>(ViewIdResources.confirmPasswordEditText!!)
                if (newPasswordEditText.text.toString() != confirmPasswordEditText.text.toString()) {
                    progressDialogManager.dismissDialog()
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.passcode_error_not_match)
                        .setPositiveButton(R.string.common_got_it, null)
                        .show()
                } else {
                    // Uses the current user's stored email, which must be non-null. The new
                    // password goes in third position and the existing password text in fourth.
                    addDisposable(userInteractor.saveAccountWithEmail(
                        user!!.email!!,
                        null,
                        newPasswordEditText.text.toString(),
                        requireView().findViewById<EditText>(ViewIdResources.passwordEditText!!).text.toString()
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doFinally {
                            progressDialogManager.dismissDialog()
                        }
                        .subscribe({
                            listener?.onFinished()
                        }, {
                            showErrorDialog(it)
                        }))
                }
            }
            // Here doFinally sits before andThen, so the progress dialog closes when
            // forgotPassword ends and before the RxAlertDialog appears. onFinished runs only after
            // that dialog's single emits. An error from either step reaches showErrorDialog.
            5 -> {
                val subscribe =
                    api.forgotPassword(requireView().findViewById<EditText>(ViewIdResources.mailEditText!!).text.toString())
                addDisposable(
                    subscribe
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doFinally { progressDialogManager.dismissDialog() }
                        .andThen(
                            RxAlertDialog(
                                requireContext(),
                                R.string.account_mail_new_password,
                                0,
                                R.string.common_ok,
                                0
                            ).toSingle()
                        )
                        .subscribe({
                            listener?.onFinished()
                        }, {
                            showErrorDialog(it)
                        }))
            }
            else -> {
                // Any other mode sends nothing and only closes the progress dialog shown above.
                progressDialogManager.dismissDialog()
            }
        }
    }

    /**
     * Places a tinted, rounded copy of the icon at the start of the field. The icon keeps its
     * intrinsic bounds and sits 16dp away from the text.
     */
    private fun TextView.setStartIcon(iconResId: Int) {
        // Generate tinted Drawable
        val drawable = requireContext().getTintedDrawable(iconResId, R.color.settings_ic_normal)
        val roundedDrawable = RoundedIconDrawable(drawable, 0.75f)

        compoundDrawablePadding = dpToPx(16f)
        setCompoundDrawablesWithIntrinsicBounds(roundedDrawable, null, null, null)
    }

    /**
     * An activated icon means the text is currently shown, so a tap restores the password input
     * type, while an inactive icon switches the field to plain text. Icons start out inactive, so
     * the first tap reveals the text.
     */
    private fun togglePasswordVisibility(editText: EditText, imageView: ImageView) {
        editText.inputType =
                if (imageView.isActivated) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT
                }
        // Moves the cursor back to the end after the input type changes.
        editText.setSelection(editText.text.length)
        imageView.isActivated = !imageView.isActivated
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stores the mode under "mode", the key that onCreate reads back. Valid values are 0 to 5; any
     * other value leaves every submit() branch doing nothing except closing the progress dialog.
     */
    companion object Factory {
        fun newInstance(mode: Int): AccountInputFragment {
            val args = Bundle()
            args.putInt("mode", mode)
            return AccountInputFragment().apply {
                arguments = args
            }
        }
    }
}
