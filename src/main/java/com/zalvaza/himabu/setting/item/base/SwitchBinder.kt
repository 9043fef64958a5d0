package com.zalvaza.himabu.setting.item.base

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Base class for setting items bound to a [SwitchCompat].
 */
abstract class SwitchBinder(
    val titleTextId: Int,
    val iconId: Int = 0
) : SettingItem, KoinComponent {

    protected val api: HimabuApi by inject()
    protected val account: AccountManager by inject()
    protected val prefs: AppPreferences by inject()
    /**
     * Holds the last switch passed to onBind; attachListener does nothing until then.
     */
    protected var switchView: SwitchCompat? = null

    fun getSwitch(): SwitchCompat? = switchView

    fun onBind(context: Context, switchCompat: SwitchCompat) {
        switchView = switchCompat
        attachListener(context)
    }

    fun attachListener(context: Context) {
        switchView?.let {
            // Detach first so refresh can set the checked state without firing onCheckedChanged
            // for a change the user never made.
            it.setOnCheckedChangeListener(null)
            refresh()
            it.setOnCheckedChangeListener { _, isChecked ->
                onCheckedChanged(context, isChecked)
            }
        }
    }

    /**
     * Called when the switch state is toggled.
     */
    abstract fun onCheckedChanged(context: Context, isChecked: Boolean)

    /**
     * Called while the listener is detached, so state changes made here don't reach [onCheckedChanged].
     */
    abstract fun refresh()

}
