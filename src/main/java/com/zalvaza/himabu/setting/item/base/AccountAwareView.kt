package com.zalvaza.himabu.setting.item.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zalvaza.himabu.account.AccountManager
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Base class for setting items that create their own view and can read the current [AccountManager].
 */
abstract class AccountAwareView : SettingItem, KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so a subclass can read it only once Koin has
     * started.
     */
    protected val account: AccountManager by inject()

    /**
     * Creates the view for this item.
     */
    abstract fun createView(context: Context, parent: ViewGroup?): View?

    /**
     * Hook for subclasses; does nothing by default.
     */
    open fun reset() {}
}
