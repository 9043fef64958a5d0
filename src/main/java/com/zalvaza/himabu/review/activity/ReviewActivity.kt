/*
 * Hosts the pending-reviews list in the shared container layout. On creation it looks up an
 * existing fragment by tag, so a fragment the system restored after recreation is reused instead
 * of a second copy being added, and createIntent gives callers a plain intent to open the screen.
 */
package com.zalvaza.himabu.review.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.review.ReviewFragment

class ReviewActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.review_unaccepted_title)
        
        supportFragmentManager.run {
            // The class name is a stable tag that stays the same across recreation, which lets
            // findFragmentByTag match the fragment restored from saved state.
            val tag = ReviewFragment::class.java.name
            val fragment = findFragmentByTag(tag)
            
            // Only add the pending reviews fragment if it is not restored already
            if (fragment !is ReviewFragment) {
                beginTransaction()
                    .add(R.id.container, ReviewFragment.create(ReviewFragment.ReviewType.PENDING, null, null), tag)
                    .commit()
            }
        }
    }
    
    companion object {
        fun createIntent(context: Context) = Intent(context, ReviewActivity::class.java)
    }
}
