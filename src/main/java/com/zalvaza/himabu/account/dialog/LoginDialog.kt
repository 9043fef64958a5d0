/*
 * Shows a login dialog that offers three routes: restoring a previously stored user, email and
 * password login, or social login through the host activity. The stored users arrive as a JSON
 * string in the arguments written by newInstance and are parsed in onCreate, before onViewCreated
 * decides between a single-user button and a three-column grid of users. The step field decides
 * which views are visible, and updateLoginViews must run after each change to it. Both the restore
 * and email requests show a progress dialog, run on an io thread, and on success set
 * prefs.termShowed before starting MainActivity with flags.
 */
package com.zalvaza.himabu.account.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedBackground
import app.imageloader.text.containsAnyHalfWidth
import com.jakewharton.rxbinding2.widget.textChanges
import com.bralevio.himabuThai.R
import com.bralevio.himabuThai.R.color as C
import com.zalvaza.himabu.account.ui.RestoreUserItem
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.loadUserAvatar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.onThrottledClick as click
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.setLeftIcon
import jp.bralevio.android.utils.view.onThrottledClick as throttledClick
import kotlinx.android.synthetic.main.dialog_login.*
import org.koin.android.ext.android.inject

class LoginDialog : BaseFragment() {

  private val userInteractor: AccountRepository by inject()

  private var users: List<User> = emptyList()
  /**
   * Current screen of the dialog; it starts on the menu, and back presses in the other steps
   * return here.
   */
  private var step: LoginStep = LoginStep.MENU

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without a "users" argument the list stays empty, so updateLoginViews keeps the restore group
    // hidden.
    arguments?.getString("users")?.let {
      users = JsonParser.fromJson(it, Array<User>::class.java).toList()
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
    object : Dialog(context, theme) {
      override fun onBackPressed() {
        // Back from the email or restore step returns to the menu instead of closing the dialog;
        // only back on the menu closes it.
        if (step != LoginStep.MENU) {
          step = LoginStep.MENU
          updateLoginViews()
        } else {
          super.onBackPressed()
        }
      }
    }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    super.onCreateView(inflater, container, savedInstanceState)

    return inflater.inflate(R.layout.dialog_login, container)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // One user fills the restore button with that user's nickname and avatar; two or more show a
    // generic label and a grid, where tapping an item restores that user; zero users sets nothing
    // here.
    if (users.size == 1) {
      val user = users.last()
      textRestoreUserNickname.text = user.nickname
      imageRestoreUserIcon.loadUserAvatar(user)
    } else if (users.size > 1) {
      textRestoreUserNickname.text = getString(R.string.account_login_to_old_users)
      imageRestoreUserIcon.setImageResource(R.drawable.img_avatar_alpaca)
      val s = StaggeredGridLayoutManager(3, RecyclerView.VERTICAL)
      recyclerRestoreUser.layoutManager = s

      recyclerRestoreUser.adapter = BindingAdapter {
        RestoreUserItem {
          restoreLogin(it)
        }
      }.also {
        it.items = users
      }
    }

    buttonRestoreLogin.background = RoundedBackground(
      resources,
      fillColor = C.surface,
      strokeColor = C.divider,
      strokeWidth = 1f
    )
    buttonMail.background = RoundedBackground(
      resources,
      fillColor = C.button_bg_translucent
    )
    buttonTwitterLogin.background = RoundedBackground(
      resources,
      fillColor = com.bralevio.webrtclib.R.color.brand_twitter_blue
    )
    buttonLineLogin.background = RoundedBackground(
      resources,
      fillColor = com.bralevio.webrtclib.R.color.brand_line_green
    )
    textMailLogin.setLeftIcon(
      R.drawable.ic_mail,
      tintRes = C.ic_1_on_dark
    )
    textTwitterLogin.setLeftIcon(
      R.drawable.ic_twitter,
      tintRes = C.ic_1_on_dark
    )
    textLineLogin.setLeftIcon(
      R.drawable.ic_line,
      tintRes = C.ic_1_on_dark
    )
    buttonPasswordToggle.setImageDrawable(
      requireContext().getTintedDrawable(
      resId = R.drawable.ic_eye,
      colorRes = C.ic_2
        ,
      activatedColorRes = C.ic_blue)
    )

    // Applies the menu layout before the text watcher below checks which fields are visible.
    updateLoginViews()

    // login is enabled only while every visible field holds more than two characters
    Observable.combineLatest(
      listOf(
        editMail,
        editPass
      ).filter { it.isVisible }
        .map { it.textChanges() },
      { t -> t.all { it is CharSequence && it.length > 2 } }
    ).subscribe(
      {
        buttonMailLogin.isEnabled = it
      },
      {})

    buttonPasswordToggle.click {
      // The activated flag means the password is shown in plain text; when it is set, the field is
      // switched back to a password type and the flag is cleared, and the reverse happens when it
      // is not set.
      editPass.inputType = if (buttonPasswordToggle.isActivated) {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      } else {
        InputType.TYPE_CLASS_TEXT
      }
      // Changing the input type moves the cursor, so it is put back at the end of the text.
      editPass.setSelection(editPass.text.length)
      buttonPasswordToggle.isActivated = !buttonPasswordToggle.isActivated
    }

    viewForgotPassword.click {
      navigator.openAccountInput(5)
    }

    buttonMail.throttledClick {
      step = LoginStep.EMAIL_INPUT
      updateLoginViews()
    }

    buttonRestoreLogin.throttledClick {
      // The restore button is visible only when users is non-empty, so the else branch handles two
      // or more users by showing the grid.
      if (users.size == 1) {
        restoreLogin(users[0])
      } else {
        step = LoginStep.RESTORE_USER
        updateLoginViews()
      }
    }

    buttonMailLogin.throttledClick {
      // Email text that fails the half-width check shows an alert and returns without sending any
      // request.
      if (!editMail.text.containsAnyHalfWidth()) {
        AlertDialog.Builder(requireContext()).apply {
          setTitle(R.string.account_mail_wrong)
          setPositiveButton(R.string.common_ok, null)
        }.show()
        return@throttledClick
      }
      progressDialogManager.showMessageRes(R.string.common_loading)
      // Where subscribeOn sits in the chain makes no difference, so the request still runs on io,
      // and results arrive on the main thread.
      userInteractor.loginWithEmail(editMail.text.toString(), editPass.text.toString())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .doFinally { progressDialogManager.dismissDialog() }
        .subscribe({
          prefs.termShowed = true
          MainActivity.startWithFlags(requireContext())
        }) { error ->
          showErrorDialog(error)
        }.let {
          addDisposable(it)
        }
    }

    // Social login is delegated to the host activity, and a tap does nothing when that activity is
    // not an SnsLoginActivity.
    buttonTwitterLogin.throttledClick {
      (activity as? SnsLoginActivity)?.twitterLogin()
    }
    buttonLineLogin.throttledClick {
      (activity as? SnsLoginActivity)?.lineLogin()
    }
  }

  /**
   * Restores the chosen user by id, using the same progress, success and error handling as the
   * email login.
   */
  private fun restoreLogin(user: User) {
    progressDialogManager.showMessageRes(R.string.common_loading)
    userInteractor.restoreUser(user.id)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { progressDialogManager.dismissDialog() }
      .subscribe({
        // The terms flag is set before MainActivity starts.
        prefs.termShowed = true
        MainActivity.startWithFlags(requireContext())
      }) {
        showErrorDialog(it)
      }.let {
        addDisposable(it)
      }
  }

  /**
   * Shows only the views of the current step: email fields for EMAIL_INPUT, the email and social
   * buttons for MENU, and the user grid for RESTORE_USER.
   */
  private fun updateLoginViews() {
    layoutMailLogin.isVisible = (step == LoginStep.EMAIL_INPUT)
    buttonMail.isVisible = (step == LoginStep.MENU)
    buttonTwitterLogin.isVisible = (step == LoginStep.MENU)
    buttonLineLogin.isVisible = (step == LoginStep.MENU)

    recyclerRestoreUser.isVisible = (step == LoginStep.RESTORE_USER)

    //the restore login button only shows on the menu when there are users to restore
    groupRestoreLogin.isVisible = !(step != LoginStep.MENU || users.isEmpty())

    // The restore step drops horizontal padding so the grid spans the full width, while the other
    // steps get 30dp on each side; vertical padding is always 30dp.
    val paddingLeft = if (step == LoginStep.RESTORE_USER) {
      dpToPx(0f)
    } else dpToPx(30f)
    val paddingVertical = dpToPx(30f)
    layoutContent.setPadding(paddingLeft, paddingVertical, paddingLeft, paddingVertical)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  enum class LoginStep {
    MENU,
    EMAIL_INPUT,
    RESTORE_USER
  }

  companion object Factory {
    /**
     * Serializes the users to JSON under the "users" key, which onCreate reads back into the users
     * list.
     */
    fun newInstance(users: List<User>): LoginDialog {
      val args = Bundle().apply {
        putString("users", users.toJson())
      }
      return LoginDialog().also {
        it.arguments = args
      }
    }
  }
}
