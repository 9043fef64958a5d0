/*
 * Hosts the admin list. It sets the shared container layout and the admin title, then adds one
 * AdminsFragment tagged "admins".
 */
package com.zalvaza.himabu.admin

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity

class AdminsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.admin_title)

        // After a configuration change the manager restores the tagged fragment, so this check
        // avoids stacking a second copy.
        if (supportFragmentManager.findFragmentByTag("admins") !is AdminsFragment) {
            AdminsFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, AdminsFragment(), "admins")
                .commit()
        }
    }
}
