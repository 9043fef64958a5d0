/*
 * Shows the banned-members list by hosting GroupBannedMembersFragment in the container and handing
 * it the intent's arguments.
 */
package com.zalvaza.himabu.group.bannedmember

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.getArgs as args
import com.zalvaza.himabu.util.putArgs as args
import com.zalvaza.himabu.util.getArgs as extraArgs

class GroupBannedMembersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.group_banned_member)

        supportFragmentManager.let {
            val tag = GroupBannedMembersFragment::class.java.simpleName
            // After recreation the fragment manager restores the fragment under this tag, so the
            // check keeps a second copy from being added.
            val f = it.findFragmentByTag(tag)
            if (f !is GroupBannedMembersFragment) {
                it.beginTransaction()
                    .add(R.id.container, GroupBannedMembersFragment().args(intent.extraArgs()), tag)
                    .commit()
            }
        }
    }
}
