/*
 * Hosts a FirstPostPromoteFragment in R.id.container under FRAGMENT_TAG and forwards the like-all
 * button click to that fragment's start(). The fragment is added only when the tag lookup does not
 * already find one. setLikeAllVisible switches the button between VISIBLE and GONE.
 */
package com.zalvaza.himabu.firstpostpromote

import android.os.Bundle
import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.view.setLeftIcon
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_first_post_promote.*

class FirstPostPromoteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_post_promote)
        setTitle(R.string.first_post_promote_title)

        // The fragment is looked up by tag at click time and cast directly, so the cast throws if
        // nothing of that type is attached under the tag.
        likeAllButton.setOnThrottledClickListener {
            (supportFragmentManager
                .findFragmentByTag(FRAGMENT_TAG) as FirstPostPromoteFragment)
                .start()
        }
        textLikeAll.setLeftIcon(R.drawable.ic_heart, R.color.ic_1_on_dark)
        val fragmentManager = supportFragmentManager
        // The check with !is also covers null, so a first launch adds the fragment, while a
        // recreated activity keeps the restored one instead of stacking a second copy.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) !is FirstPostPromoteFragment) {
            FirstPostPromoteFragment.newInstance()
            fragmentManager.beginTransaction()
                .add(R.id.container, FirstPostPromoteFragment.newInstance(), FRAGMENT_TAG)
                .commit()
        }
    }

    fun setLikeAllVisible(visible: Boolean) {
        likeAllButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val FRAGMENT_TAG = "first_post_promote_fragment"
    }
}
