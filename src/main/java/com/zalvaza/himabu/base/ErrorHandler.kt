/*
 * Contract for an owner that can look up strings, supply a context and keep disposables. It shows
 * errors either briefly or as a dialog whose action, message and close callback are optional.
 */
package com.zalvaza.himabu.base

import android.content.Context
import androidx.annotation.StringRes
import com.zalvaza.himabu.api.error.ErrorAction

interface ErrorHandler {
    fun getString(@StringRes resId: Int, vararg args: Any?): String

    fun requireContext(): Context

    /**
     * Registers a disposable with the handler's owner.
     */
    fun addDisposable(disposable: io.reactivex.disposables.Disposable)

    fun showError(throwable: Throwable)

    fun showErrorDialog(
        throwable: Throwable,
        action: ErrorAction = ErrorAction.Default,
        message: String? = null,
        onClose: () -> Unit = {}
    )
}
