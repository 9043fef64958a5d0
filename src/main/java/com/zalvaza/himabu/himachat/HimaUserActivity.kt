/*
 * Shows the hima user list: the activity sets the container layout and title, pads the container
 * by 3dp, then places a new HimaUserFragment into it.
 */
package com.zalvaza.himabu.himachat

import android.os.Bundle
import android.widget.FrameLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.view.dpToPx

class HimaUserActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.chat_hima_title)

        findViewById<FrameLayout>(ViewIdResources.container).also { layout ->
            val padding = layout.dpToPx(3f)
            layout.setPadding(padding, padding, padding, padding)
            // With clipping off for both children and padding, items can draw into the 3dp padding
            // instead of being cut off at its edge.
            layout.clipChildren = false
            layout.clipToPadding = false
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, HimaUserFragment.newInstance())
        }.commit()
    }
}
