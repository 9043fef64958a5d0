package com.zalvaza.himabu.setting.item.base

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import com.zalvaza.himabu.HimabuPreferences
import com.zalvaza.himabu.account.Account
import com.zalvaza.himabu.api.HimabuApi
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Base class for setting items bound to a [SwitchCompat].
 */
abstract class SwitchBinder(
    val layoutId: Int,
    val styleId: Int = 0
) : SettingItem, KoinComponent {

    protected val api: HimabuApi by inject()
    protected val account: Account by inject()
    protected val prefs: HimabuPreferences by inject()
    /**
     * Holds the last switch passed to onBind; attachListener does nothing until then.
     */
    private var switchView: SwitchCompat? = null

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
