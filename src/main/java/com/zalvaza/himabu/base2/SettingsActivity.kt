/*
 * Base settings screen that turns the subclass's getItems list into rows inside a LinearLayout and
 * rebuilds them on every resume. refreshAdapter picks a row builder by the item's type and adds a
 * one-dp divider after each row it builds. It also adds a passcode-change row under a checked
 * passcode switch. Account-aware items build their own views and are reset through dispatchPause
 * on pause and before each rebuild. Twitter and LINE logins from the parent activity both end in
 * the onLoginSuccess hook.
 */
package com.zalvaza.himabu.base2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.imageloader.drawable.RoundedBackgroundDrawable as ColorBackground
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.setting.item.PasscodeItem
import com.zalvaza.himabu.setting.item.TitledActionItem
import com.zalvaza.himabu.setting.item.base.AccountAwareView
import com.zalvaza.himabu.setting.item.base.CountHolder
import com.zalvaza.himabu.setting.item.base.IndexHolder
import com.zalvaza.himabu.setting.item.base.SettingItem
import com.zalvaza.himabu.setting.item.base.SettingItem2
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

abstract class SettingsActivity
    : SnsLoginActivity() {
    // Holds the items from the last rebuild so dispatchPause can reset them; it is empty before
    // the first rebuild.
    private var items: List<SettingItem> = emptyList()

    abstract fun getItems(): List<SettingItem>

    /**
     * Runs after a Twitter or LINE login started from this screen (through the login dialog)
     * succeeded.
     */
    open fun onLoginSuccess() {}

    open fun onLogoutSuccess() {}

    override fun onTwitterLoggedIn() = onLoginSuccess()

    override fun onLineLoggedIn() = onLoginSuccess()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
    }

    // Every resume calls getItems again and rebuilds all rows from scratch.
    override fun onResume() {
        super.onResume()
        refreshAdapter()
    }

    override fun onPause() {
        super.onPause()
        dispatchPause()
    }

    fun refreshAdapter() {
        // Resets the account-aware items of the previous build before the list is emptied and they
        // are replaced.
        dispatchPause()
        findViewById<LinearLayout>(ViewIdResources.listLayout).removeAllViews()

        items = getItems()
        clearDisposables()
        // The when takes the first matching type, so an item that implements several of these
        // interfaces gets only the first row kind. Items that match none, or whose header layout
        // is not a TextView, get no row and no divider.
        items.forEach { item ->
            val itemView = when (item) {
                is CountHolder -> {
                    (layoutInflater
                        .inflate(
                            R.layout.item_common_header,
                            findViewById<LinearLayout>(ViewIdResources.listLayout),
                            false
                        ) as? TextView)
                        ?.also {
                            // Here value is a string resource for a section header; for an
                            // IndexHolder below, it becomes a description line.
                            it.text = getString(item.value)
                        }
                }
                is IndexHolder -> {
                    (layoutInflater
                        .inflate(
                            R.layout.item_setting_description,
                            findViewById(ViewIdResources.listLayout),
                            false
                        ) as? TextView)
                        ?.also {
                            it.text = getString(item.value)
                        }
                }
                is SettingItem2 -> {
                    addActionItem(item)
                }
                is SwitchBinder -> {
                    addSwitchItem(item)
                }
                is AccountAwareView -> {
                    // Account-aware items inflate their own row for the list and are later reset
                    // by dispatchPause.
                    item.createView(
                        this,
                        findViewById(ViewIdResources.listLayout)
                    )
                }
                else -> null
            }

            itemView?.let {
                findViewById<LinearLayout>(ViewIdResources.listLayout).addView(it)
                findViewById<LinearLayout>(ViewIdResources.listLayout)
                    .addView(
                        View(this).apply {
                            // Each divider is a plain full-width View one dp high, added right
                            // after its row.
                            setBackgroundColor(getColor(R.color.divider))
                        },
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(1F)
                    )
            }

            // Runs after the passcode switch's row was built; a checked passcode switch is followed
            // by a passcode-change row with no divider.
            if (item is PasscodeItem) {
                // Example: with the switch on, the rows read passcode switch, divider, passcode
                // change; a switch that is off or null leaves the change row out.
                if (item.getSwitch()?.isChecked == true) {
                    findViewById<LinearLayout>(ViewIdResources.listLayout)
                        .addView(
                            addActionItem(
                                TitledActionItem(
                                    R.string.passcode_change
                                )
                            )
                        )
                }
            }
        }
    }

    // Builds and returns the row without adding it; refreshAdapter adds it to the list.
    private fun addActionItem(item: SettingItem2): View {
        return layoutInflater
            .inflate(
                R.layout.item_setting_action,
                findViewById<LinearLayout>(ViewIdResources.listLayout),
                false
            )
            .apply {
                (findViewById<TextView>(R.id.textTitle)).text = getString(item.titleRes)

                (findViewById<ImageView>(R.id.imageIcon)).also {
                    // An iconRes of 0 hides the icon; otherwise the icon is tinted with the item's
                    // iconColorRes.
                    if (item.iconRes != 0) {
                        it.setImageDrawable(
                            this@SettingsActivity.getTintedDrawable(
                                item.iconRes,
                                item.iconColorRes
                            )
                        )
                    } else {
                        it.visibility = View.GONE
                    }
                }

                (findViewById<View>(R.id.imageIndicator)).visibility =
                    when (item.showIndicator) {
                        true -> View.VISIBLE
                        false -> View.GONE
                    }

                findViewById<View>(R.id.textNewMark).apply {
                    // The new mark always gets a background built from button_bg_red, but it is
                    // visible only when showNewMark is true.
                    background = ColorBackground(resources, R.color.button_bg_red)
                    visibility =
                        when (item.showNewMark) {
                            true -> View.VISIBLE
                            false -> View.GONE
                        }
                }

                // Only a true value shows the important mark; any other value hides it.
                findViewById<View>(R.id.imageImportantMark).visibility =
                    when (item.showImportantMark) {
                        true -> View.VISIBLE
                        else -> View.GONE
                    }

                // Clicks go through a throttled listener and call item.onClick with the row's
                // context.
                setOnThrottledClickListener {
                    item.onClick(context)
                }
            }
    }

    // Builds a switch row: titleTextId supplies the title string, iconId the icon.
    private fun addSwitchItem(item: SwitchBinder): View {
        return layoutInflater
            .inflate(R.layout.item_setting_switch,
                findViewById<LinearLayout>(ViewIdResources.listLayout), false)
            .apply {
                (findViewById<TextView>(R.id.textTitle)).text = getString(item.titleTextId)

                (findViewById<ImageView>(R.id.imageIcon)).also {
                    // An iconId of 0 hides the icon.
                    if (item.iconId != 0) {
                        // Switch icons are always tinted with settings_ic_normal, while action
                        // rows use the item's own color.
                        it.setImageDrawable(
                            this@SettingsActivity.getTintedDrawable(
                                item.iconId,
                                R.color.settings_ic_normal
                            )
                        )
                    } else {
                        it.visibility = View.GONE
                    }
                }

                // The item gets the row's context and its switch view after the title and icon are
                // set.
                item.onBind(
                    context,
                    findViewById(R.id.switchSwitch)
                )
            }
    }

    // Runs on pause and at the start of each rebuild; only AccountAwareView items are reset.
    private fun dispatchPause() {
        items.forEach {
            if (it is AccountAwareView) {
                it.reset()
            }
        }
    }
}
