/*
 * Base dialog fragment that screens extend. It injects the API, preferences, account, analytics
 * and follow services, builds context-bound helpers lazily, and forwards errors to the hosting
 * BaseActivity. Subscriptions passed to addDisposable are cleared when the view is destroyed. A
 * nonzero styleRes turns the dialog into a bottom sheet with a transparent window; zero keeps the
 * default dialog with the bg_dialog background.
 */
package com.zalvaza.himabu.base.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.format.GroupDialogs
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.school.FollowUseCase
import com.zalvaza.himabu.util.ProgressDialogManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.imageloader.DefaultImageLoader
import app.qr.util.LogConfig
import app.qr.util.Throttle
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.inject

abstract class BaseFragment : DialogFragment(), ErrorHandler {

    /**
     * Zero means a plain dialog. Any other value serves as the bottom sheet theme and also selects
     * the transparent background in onViewCreated.
     */
    protected open val styleRes = 0

    protected val api by inject<HimabuApi>()
    protected val prefs by inject<AppPreferences>()
    protected val account by inject<AccountManager>()
    protected val analytics by inject<AnalyticsManager>()
    protected val profile by inject<FollowUseCase>()
    protected val accountManager get() = account
    /**
     * These lazy helpers call requireContext, so first touching them before the fragment is
     * attached throws IllegalStateException.
     */
    protected val dialogs by lazyNone {
        GroupDialogs(requireContext(), this)
    }
    protected val progressDialogManager by lazyNone {
        ProgressDialogManager(requireContext())
    }
    protected val debouncer = Throttle()
    protected val imageLoader by lazyNone {
        DefaultImageLoader.with(this)
    }
    protected val navigator by lazyNone {
        Navigator.forFragment(this)
    }
    protected val progressDialog get() = progressDialogManager
    /**
     * Holds every subscription passed to addDisposable until onDestroyView clears it.
     */
    private val disposables = CompositeDisposable()

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (styleRes != 0) {
            // Style 0 is the normal style, and this call stores styleRes so that `theme` returns
            // it on the next line; swapping the two lines would build the sheet with the old
            // theme.
            setStyle(0, styleRes)
            BottomSheetDialog(requireContext(), theme)
        } else super.onCreateDialog(savedInstanceState)
    }

    /**
     * Clearing rather than disposing keeps the container usable, so disposables added after the
     * view is recreated stay active.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Lifecycle logging appears only at level 2 or above, under a tag that joins the global
        // tag with a per-fragment one.
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onResume")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dialog is null when the fragment is embedded rather than shown as a dialog, so the safe
        // calls skip this step.
        dialog?.window?.setBackgroundDrawableResource(
            if (styleRes == 0) R.drawable.bg_dialog else com.bralevio.webrtclib.R.color.transparent
        )
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // Committing after the host has saved its state throws IllegalStateException. That
            // exception is logged to analytics instead of crashing, and the fragment is not shown.
            manager.beginTransaction().let {
                it.add(this, tag)
                it.commit()
            }
        } catch (exception: IllegalStateException) {
            analytics.logException(exception)
        }
    }

    protected fun isActivityResumed(): Boolean {
        // Throws ClassCastException if the host activity is not a BaseActivity.
        return (requireActivity() as BaseActivity).isResumedState()
    }

    override fun showErrorDialog(throwable: Throwable, action: ErrorAction, message: String?, onDismiss: () -> Unit) {
        // Errors arriving while the fragment has no view or is hidden are dropped, and onDismiss
        // is then never called.
        if (view != null && isVisible) (requireActivity() as BaseActivity).showErrorDialog(throwable, action, message, onDismiss)
    }

    override fun showError(throwable: Throwable) {
        if (view != null && isVisible) (requireActivity() as BaseActivity).showError(throwable)
    }
}
