/*
 * Shows either a group's member list or its pending join requests in one container, chosen by the
 * Args read from the launching intent through FragmentArgs. A group id of 0 ends the activity
 * before any fragment is added. Each search query swaps in a fresh member fragment built with that
 * query, and the search menu item is hidden in pending mode. Args is written to a Parcel as a long
 * then an int, and its creator reads them back in that same order.
 */
package com.zalvaza.himabu.group.activity

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.group.fragment.GroupJoinRequestFragment
import com.zalvaza.himabu.group.fragment.GroupMemberFragment
import com.zalvaza.himabu.util.FragmentArgs
import jp.bralevio.android.utils.view.lazyNone

class GroupMemberActivity : SearchActivity2() {


    private val args: Args by lazyNone {
        FragmentArgs.readArgs(intent!!) as Args
    }
    override fun getSearchHint(): String =
        getString(R.string.group_member_search)

    override fun onSearchQuery(query: String) {
        // A new fragment is built per query rather than updating the shown one, so the list is
        // driven entirely by the query passed in its Args.
        val fragment = GroupMemberFragment().apply {
            FragmentArgs.putArgs(this, GroupMemberFragment.Args(
                    args.groupId,
                    query))
        }
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, fragment, "result")
            commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // A zero id is treated as no group, so the activity closes; the else branch keeps the
        // fragment setup from running after finish().
        if (args.groupId == 0L) {
            finish()
        } else {
            setTitle(if (args.isPending) R.string.group_member_pending else R.string.group_member)
            val fragment = if (args.isPending)
                GroupJoinRequestFragment().apply {
                    FragmentArgs.putArgs(this, GroupJoinRequestFragment.Args(
                            args.groupId))
                }
            else
                GroupMemberFragment().apply {
                    FragmentArgs.putArgs(this, GroupMemberFragment.Args(
                            args.groupId,
                            ""))
                }

            supportFragmentManager.beginTransaction().apply {
                replace(R.id.container, fragment)
                commit()
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // findItem returns null when the menu has no item with that id, so the safe call skips it
        // instead of throwing.
        menu.findItem(R.id.search)?.isVisible = !args.isPending
        return true
    }

    class Args(val groupId: Long, val isPending: Boolean) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(groupId)
            // The boolean is stored as 1 or 0; createFromParcel reads any nonzero int as true, and
            // the read order must match this write order.
            dest.writeInt(if (isPending) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Args> = ArgsCreator()
        }

        class ArgsCreator : Parcelable.Creator<Args> {
            override fun createFromParcel(source: Parcel): Args {
                return Args(
                        source.readLong(),
                        source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<Args?> {
                return arrayOfNulls(size)
            }

        }
    }


}
