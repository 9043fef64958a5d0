package com.zalvaza.himabu.review.deletion

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity

/**
 * Hosts ReviewDeletionFragment in the activity_container layout, under the review_deletion title,
 * adding it on the first onCreate and relying on the restored fragment after recreation.
 */
class ReviewDeletionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.review_deletion)

        if (savedInstanceState == null) {
            showFragment()
        }
    }

    private fun showFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = ReviewDeletionFragment.newInstance()
        transaction.add(R.id.container, fragment, "review_deletion")
        transaction.commit()
    }
}
