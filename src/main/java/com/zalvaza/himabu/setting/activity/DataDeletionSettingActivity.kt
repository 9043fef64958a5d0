/*
 * Shows the data deletion screen with three action rows: delete all posts, open per-post deletion,
 * and delete the account. Each action row is followed by an IndexHolder holding its description.
 * Account deletion runs in a fixed order. The click opens a confirmation dialog, and its positive
 * button calls deleteAccount. deleteAccount shows a progress dialog, calls destroyAccount, then
 * shows a completion dialog and opens the login screen. The Rx chain is handed to addDisposable.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.post.deletion.PostDeletionActivity
import com.zalvaza.himabu.setting.item.ActivityItem
import com.zalvaza.himabu.setting.item.ClickItem
import com.zalvaza.himabu.setting.item.DeleteAllPostsItem
import com.zalvaza.himabu.setting.item.base.IndexHolder
import com.zalvaza.himabu.setting.item.base.SettingItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import org.koin.android.ext.android.inject

/** データ削除設定画面. */
class DataDeletionSettingActivity : SettingsActivity() {

  /**
   * The Lazy is kept so AccountRepository is resolved only when userInteractor is first read, during
   * account deletion.
   */
  private val userInteractorLazy = inject<AccountRepository>()
  /**
   * Reading value does not resolve the repository again: a Lazy computes once and then returns
   * that same instance on every read.
   */
  private val userInteractor get() = userInteractorLazy.value

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTitle(R.string.setting_title_data_deletion)
  }

  override fun getItems(): List<SettingItem> {
    // Each description is an IndexHolder placed right after the row it describes, so the list
    // order is what pairs them.
    return listOf(
        DeleteAllPostsItem(
            R.string.data_deletion_delete_all_posts,
            R.drawable.ic_clean
        ),
        IndexHolder(R.string.data_deletion_delete_all_posts_description),

        ActivityItem(
            PostDeletionActivity::class.java,
            R.string.data_deletion_delete_posts,
            R.drawable.ic_doc_close
        ),
        IndexHolder(R.string.setting_description_post_deletion),

        ClickItem(R.string.data_deletion_delete_account, R.drawable.ic_user2_minus, R.color.settings_ic_important) {
          // This only asks for confirmation. Nothing is deleted until the dialog's positive button
          // is pressed.
          onDeleteActionClick()
        },
        IndexHolder(R.string.data_deletion_delete_account_description)
    )
  }

  private fun onDeleteActionClick() {
    AlertDialog.Builder(this).apply {
      setTitle(R.string.account_delete_before_title)
      // A null listener means cancel just closes the dialog and leaves the account untouched.
      setNegativeButton(R.string.common_cancel, null)
      setPositiveButton(R.string.account_delete) { _, _ ->
        deleteAccount()
      }
    }.show()
  }

  private fun deleteAccount() {
    // The progress dialog is shown before subscribing. doFinally dismisses it whether
    // destroyAccount completes, fails or is disposed.
    progressDialogManager.showMessageRes(R.string.common_loading)
    // subscribeOn(io) runs destroyAccount off the main thread. observeOn(main) comes before
    // andThen so the completion dialog is built on the main thread. openLogin runs only after that
    // dialog's Single emits.
    addDisposable(
        userInteractor.destroyAccount()
            .doFinally { progressDialogManager.dismissDialog() }
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(
                RxAlertDialog(
                    this,
                    R.string.account_delete_after_title,
                    R.string.account_delete_after_message,
                    R.string.common_ok
                ).toSingle()
            )
            .subscribeOn(Schedulers.io())
            .subscribe({ navigator.openLogin() }) {
              // An error from destroyAccount or from the dialog skips openLogin and shows an error
              // dialog, so the user stays on this screen.
              showErrorDialog(it)
            }
    )
  }
}
