/*
 * Shows the posts for one hashtag, taken from a "hashtag" extra or from the tail of a deep-link
 * URI. A null tag closes the screen, and the first-post tag redirects to FirstPostPromoteActivity.
 * Otherwise a HashtagFragment is added under a fixed tag, which the floating button later looks up
 * to start a new post.
 */
package com.zalvaza.himabu.post.activity

import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.firstpostpromote.FirstPostPromoteActivity
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.fragment.HashtagFragment
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_hashtag.*
import org.koin.android.ext.android.inject

class HashtagActivity : BaseActivity() {

    private val postManager: PostManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hashtag)
        setTitle("")
        val hashtag: String?
        if (intent.hasExtra("hashtag")) {
            hashtag = intent.getStringExtra("hashtag")
        } else { // from external deep link
            // The full-width '＃' is turned into '#' so both forms split alike; "…/tag#cats" gives
            // "cats", and a link with no '#' yields its whole text.
            val str = intent.data?.toString()?.replace('＃', '#')
            hashtag = str?.split('#')?.last()
        }
        // This is also the case when the intent has neither the extra nor any data.
        if (hashtag == null) {
            finish()
            return
        }
        // The first-post hashtag opens the promotion screen instead
        if (hashtag == postManager.firstPostTitle) {
            startActivity(Intent(this, FirstPostPromoteActivity::class.java))
            finish()
            return
        }
        supportActionBar?.title = "#$hashtag"
        val fragment = HashtagFragment.newInstance(hashtag)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "hashtag_fragment")
            .commit()
        // Nothing happens for a signed-out user, and nothing happens if no HashtagFragment is
        // found under the tag.
        fab.setOnThrottledClickListener {
            if (account.currentUser != null) {
                getHashtagFragment()?.onCreatePostClick()
            }
        }
    }

    private fun getHashtagFragment(): HashtagFragment? {
        // as? yields null instead of throwing when the tag is missing or holds another fragment
        // type.
        return supportFragmentManager.findFragmentByTag("hashtag_fragment") as? HashtagFragment
    }
}
