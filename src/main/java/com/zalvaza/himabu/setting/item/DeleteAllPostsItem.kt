/*
 * Settings row that, once the user confirms a dialog, calls api.deleteAllPost and shows the result
 * in a dialog. onClick shows the confirmation only when account.currentUser is non-null, and its
 * positive button calls deleteAllPosts. deleteAllPosts sends the request on the IO scheduler and
 * returns the result on the main thread, to DeleteSuccessAction or DeleteErrorHandler. The
 * subscription is handed to the ErrorHandler context.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.setting.item.base.SettingItem2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * 全投稿削除アイテム
 */
class DeleteAllPostsItem(title: Int, image: Int) : SettingItem2(title, image) {

    override fun onClick(context: Context) {
        // With no current user a click does nothing: no dialog and no request.
        if (account.currentUser != null) {
            AlertDialog.Builder(context)
                    .setTitle(R.string.data_deletion_delete_all_posts_confirm_message)
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(R.string.data_deletion_delete_all_posts_confirm_title, DialogInterface.OnClickListener { _, _ ->
                        deleteAllPosts(context)
                    }).show()
        }
    }

    private fun deleteAllPosts(context: Context) {
        // The context must implement ErrorHandler. Any other context throws ClassCastException here.
        val errorHandler = context as ErrorHandler
        // Callbacks must arrive on the main thread because both of them build dialogs.
        val d = api.deleteAllPost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DeleteSuccessAction(context), DeleteErrorHandler(errorHandler))
        // Registering the disposable lets the ErrorHandler dispose of the request.
        errorHandler.addDisposable(d)
    }

    /**
     * Completion callback that shows an informational dialog on the context that started the
     * request, with only a dismiss button.
     */
    private class DeleteSuccessAction(private val context: Context) : Action {
        override fun run() {
            AlertDialog.Builder(context)
                    .setTitle(R.string.data_deletion_delete_posts_confirm_success_title)
                    .setMessage(R.string.data_deletion_delete_posts_confirm_success_message)
                    .setPositiveButton(R.string.common_got_it, null).show()
        }
    }

    /**
     * Failure callback that passes any Throwable to the ErrorHandler's own error dialog.
     */
    private class DeleteErrorHandler(private val errorHandler: ErrorHandler) : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            errorHandler.showErrorDialog(e)
        }
    }
}
