/*
 * Hosts the call timeline of one post: it reads a parcelled Args from the launching intent and
 * puts a CallTimelineTabFragment for that post id into the shared container layout.
 */
package com.zalvaza.himabu.post.activity

import android.os.Bundle
import android.os.Parcelable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.post.fragment.CallTimelineTabFragment
import com.zalvaza.himabu.util.FragmentArgs
import kotlinx.android.parcel.Parcelize

class CallTimelineActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Zero elevation drops the toolbar's shadow above the fragment.
        setUpToolbar(elevation = 0f)
        setTitle(R.string.post_call_timeline)
        val args = FragmentArgs.readArgs<Args>(intent)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CallTimelineTabFragment.newInstance(args.postId))
            .commit()
    }

    /**
     * Args is Parcelable so it can travel inside the intent; postId is an Int here, while
     * ConversationActivity and PostLikeActivity pass Long ids.
     */
    @Parcelize
    class Args(val postId: Int) : Parcelable
}
