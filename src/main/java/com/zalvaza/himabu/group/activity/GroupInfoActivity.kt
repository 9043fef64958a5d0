/*
 * Shows a group's detail screen for a group id passed in the intent. newIntent packs the id into a
 * Parcelable Args, which onCreate reads back; an id of 0 closes the screen at once. The group is
 * fetched through GroupInteractor. On the main thread, the result is handed to a GroupInfoFragment
 * as JSON and also fills the collapsing header; a failed fetch shows an error dialog. While the
 * app bar scrolls, the toolbar title fades in as the large header texts fade out.
 */
package com.zalvaza.himabu.group.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import app.imageloader.ignoreResult
import com.jakewharton.rxbinding3.material.offsetChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.group.fragment.GroupInfoFragment
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.util.putArgs as arg
import com.zalvaza.himabu.util.getArgs as args
import com.zalvaza.himabu.util.putArgs as args
import com.zalvaza.himabu.util.getArgs as getArg
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import jp.bralevio.android.utils.view.color as getColorCompat
import kotlinx.android.synthetic.main.activity_group_info.*
import org.koin.android.ext.android.inject

class GroupInfoActivity: BaseActivity() {

    companion object {
        fun newIntent(context: Context, groupId: Long): Intent =
                Intent(context, GroupInfoActivity::class.java).arg(Args(groupId))
    }

    /**
     * Carries the group id. CREATOR reads back exactly the single long that writeToParcel writes,
     * so the two must change together.
     */
    class Args(val groupId: Long): Parcelable {
        companion object CREATOR: Parcelable.Creator<Args> {
            override fun createFromParcel(parcel: Parcel): Args {
                return Args(parcel.readLong())
            }

            override fun newArray(size: Int): Array<Args?> {
                return arrayOfNulls(size);
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
            writeLong(groupId)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    private val groupInteractor by inject<GroupInteractor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_info)
        setUpToolbar(toolbar, tintColorResId = R.color.ic_1_on_dark)
        title = ""

        val groupId = intent.getArg<Args>().groupId

        // A zero id closes the activity before any subscription or load starts.
        if (groupId == 0L) {
            finish()
            return
        }

        // Offsets run from 0 when expanded to minus the scroll range when collapsed, giving a
        // fraction from 0 to 1. With a range of 200 and an offset of -50, the toolbar title gets
        // alpha 0.25 and the header texts get 0.75.
        appBarLayout.offsetChanges()
                .map { it.toFloat() / -appBarLayout.totalScrollRange }
                .subscribe({
                    toolbarTitle.alpha = it
                    textGroupTitle.alpha = 1 - it
                    textGroupInfo.alpha = 1 - it
                }, InfoErrorIgnorer)
                .ignoreResult()

        groupInteractor

                .getGroup(groupId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showGroupFragment(it)
                    bindGroupHeader(it)
                }, {
                    showErrorDialog(it)
                })
                .also(::addDisposable)

    }

    private fun showGroupFragment(group: Group) {

        val fragment = GroupInfoFragment()
        // The fragment receives the whole group serialized as JSON, not just its id.
        fragment.args(GroupInfoFragment.Args(group.toJson()))

        supportFragmentManager
                .run {
                    this.beginTransaction()
                            .replace(R.id.container, fragment)
                }
                .commit()
    }

    private object InfoErrorIgnorer: Consumer<Throwable>
    {
        override fun accept(t: Throwable?) {
        }
    }

    private fun bindGroupHeader(group: Group) {
        // The topic goes into both titles because they crossfade as the app bar collapses.
        toolbarTitle.text = group.topic
        textGroupTitle.text = group.topic
        // Fills the group_info string with the post count first and the member count second.
        textGroupInfo.text = getString(R.string.group_info,
                group.postsCount,
                group.groupsUsersCount
                )

        // The dark overlay is shown only when there is a cover image beneath it.
        viewTransparentBlack.visibility = if (group.coverImage != null) {
            View.VISIBLE
        }
        else {
            View.GONE
        }

        val coverImage = imageCover

        if (group.coverImage != null) {
            imageLoader.loadUrl(coverImage, group.coverImage)
        }
        else {
            // Without a cover, the image view is cleared through the loader and filled with the
            // primary colour instead.
            imageLoader.clear(coverImage)
            coverImage.setBackgroundColor(getColorCompat(R.color.primary))
        }
    }
}
