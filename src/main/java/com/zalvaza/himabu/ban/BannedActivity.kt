/*
 * Shows a ban screen that cannot be left: the toolbar has no Up icon, Back does nothing, and the
 * only action is a button that sends a report tagged with the Banned place.
 */
package com.zalvaza.himabu.ban

import android.os.Bundle
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.report.ReportLauncher
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class BannedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banned)
        // No Up button: like Back, it must not leave the ban screen.
        setUpToolbar(drawableResId = 0)

        findViewById<TextView>(ViewIdResources.reportButton).setOnThrottledClickListener {
            reporter.sendReport(this, ReportLauncher.ReportPlace.Banned)
        }
    }

    override fun onBackPressed() {
    }
}
