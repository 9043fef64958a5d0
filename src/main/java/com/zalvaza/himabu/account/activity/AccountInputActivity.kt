/*
 * Hosts AccountInputFragment in one of six modes read from the launch intent. The mode sets the
 * screen title and the label of the save menu item. Pressing save calls submit() on the fragment,
 * which it finds by the tag "fragment". The fragment reports back through AccountInputListener to
 * toggle the save item or close the screen.
 */
package com.zalvaza.himabu.account.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.fragment.AccountInputFragment
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.view.onThrottledItemClick as setOnThrottledItemClick

class AccountInputActivity : BaseActivity(), AccountInputFragment.AccountInputListener {

    /**
     * Stays MODE_TAKEOVER (0) when the intent has no mode extra; getIntExtra falls back to the
     * same value.
     */
    private var mode = 0
    /**
     * This is null until onCreateOptionsMenu runs, so any onSaveEnabledChanged call before that
     * has no effect.
     */
    private var saveMenuItem: MenuItem? = null

    override fun onSaveEnabledChanged(enabled: Boolean) {
        saveMenuItem?.isEnabled = enabled
    }

    override fun onFinished() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)

        if (intent.hasExtra(EXTRA_MODE)) {
            mode = intent.getIntExtra(EXTRA_MODE, MODE_TAKEOVER)
        }

        // An unknown mode gets an empty title, but the fragment is still created with that mode.
        title = when (mode) {
            MODE_TAKEOVER -> getString(R.string.account_data_takeover)
            MODE_ID_NEW -> getString(R.string.account_id_create)
            // The ID-change title is the app label followed by the change text.
            MODE_ID_EDIT -> getString(applicationInfo.labelRes) + getString(R.string.account_id_change)
            MODE_MAIL_EDIT -> getString(R.string.account_mail_change)
            MODE_PASSWORD_EDIT -> getString(R.string.account_password_change)
            MODE_PASSWORD_FORGOT -> getString(R.string.account_password_reissue)
            else -> ""
        }

        val fragment = AccountInputFragment.newInstance(mode)
        // The tag "fragment" must match the lookup in save(). The transaction runs on every
        // onCreate, recreation included, and replaces whatever is in the container.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "fragment")
                .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)

        saveMenuItem = menu.findItem(R.id.action_save)
        saveMenuItem?.let {
            when (mode) {
                MODE_TAKEOVER -> it.setTitle(R.string.common_confirmation)
                MODE_ID_NEW -> it.setTitle(R.string.account_register)
                MODE_ID_EDIT -> it.setTitle(R.string.common_save)
                MODE_MAIL_EDIT -> it.setTitle(R.string.account_register)
                MODE_PASSWORD_EDIT -> it.setTitle(R.string.common_save)
                // Only forgot-password mode enables the item here. The other modes leave enabling
                // to onSaveEnabledChanged.
                MODE_PASSWORD_FORGOT -> {
                    it.setTitle(R.string.common_send)
                    it.isEnabled = true
                }
            }
            it.setOnThrottledItemClick { save() }
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun save() {
        // If no fragment has this tag, or it has another type, pressing save does nothing.
        val fragment = supportFragmentManager.findFragmentByTag("fragment")
        (fragment as? AccountInputFragment)?.submit()
    }

    companion object IntentLauncher {
        private const val EXTRA_MODE = "mode"

        /**
         * Mode should be one of the MODE_ constants below, 0 to 5.
         */
        fun createIntent(context: Context, mode: Int): Intent {
            return Intent(context, AccountInputActivity::class.java)
                    .putExtra(EXTRA_MODE, mode)
        }

        const val MODE_TAKEOVER = 0

        const val MODE_ID_NEW = 1

        const val MODE_ID_EDIT = 2

        const val MODE_MAIL_EDIT = 3

        const val MODE_PASSWORD_EDIT = 4

        const val MODE_PASSWORD_FORGOT = 5
    }
}
