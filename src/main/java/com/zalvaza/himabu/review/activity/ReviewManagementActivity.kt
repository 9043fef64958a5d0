/*
 * Shows three review tabs (reviews from others, the user's own, and unaccepted ones) in a
 * ViewPager linked to a TabLayout. The adapter's pages list drives titles, fragments and count
 * together, so adding a pair there adds a tab. An offscreenPageLimit of 3 covers every other tab
 * from any position, so all pages stay alive once created.
 */
package com.zalvaza.himabu.review.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.review.ReviewFragment
import kotlinx.android.synthetic.main.fragment_tabs.*

class ReviewManagementActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tabs)
        setTitle(R.string.review_management)
        
        viewPager.adapter = ReviewTabsAdapter()
        viewPager.offscreenPageLimit = 3
        
        tabLayout.setupWithViewPager(viewPager)
    }
    
    private inner class ReviewTabsAdapter : FragmentPagerAdapter(supportFragmentManager) {
        
        private val pages = listOf(
            ReviewFragment.ReviewType.ALL to R.string.review_from_others,
            ReviewFragment.ReviewType.SELF to R.string.review_from_me,
            ReviewFragment.ReviewType.PENDING to R.string.review_unaccepted
        )
        
        override fun getPageTitle(position: Int): CharSequence = getString(pages[position].second)
        
        override fun getItem(position: Int): Fragment {
            // Builds a new fragment for the pair's type with the current user.
            // FragmentPagerAdapter calls this only when the manager holds no fragment for the
            // position yet.
            return ReviewFragment.create(pages[position].first, account.currentUser)
        }
        
        override fun getCount(): Int = pages.size
    }
}
