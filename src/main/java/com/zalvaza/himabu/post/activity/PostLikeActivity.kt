/*
 * Shows PostLikeFragment for one post under the post_got_liked title. buildIntent writes the
 * "post_id" extra that onCreate requires. An intent without that extra finishes the activity at
 * once; otherwise the fragment for that id fills the container.
 */
package com.zalvaza.himabu.post.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.post.fragment.PostLikeFragment

class PostLikeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.post_got_liked)
        if (intent.hasExtra("post_id")) {
            // The non-null assertion holds because hasExtra found the key, so the extras bundle
            // exists.
            val postId = intent.extras!!.getLong("post_id")
            val fragment = PostLikeFragment.newInstance(postId)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        } else {
            finish()
        }
    }

    companion object Launcher {
        fun buildIntent(context: Context, postId: Long): Intent {
            return Intent(context, PostLikeActivity::class.java)
                .putExtra("post_id", postId)
        }
    }
}
