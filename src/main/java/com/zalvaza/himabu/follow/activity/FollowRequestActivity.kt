/*
 * Opens a screen whose only content is a FollowRequestFragment placed in R.id.container, and
 * createIntent builds the explicit intent that starts it.
 */
package com.zalvaza.himabu.follow.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.follow.fragment.FollowRequestFragment

class FollowRequestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.follow_request)

        val fragment = FollowRequestFragment.newInstance()
        // This runs on every onCreate, so after recreation a new fragment replaces the restored
        // one.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, FollowRequestActivity::class.java)
        }
    }
}
