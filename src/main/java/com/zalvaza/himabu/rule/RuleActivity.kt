/*
 * Shows the rules screen, which has a collapsing app bar whose cover image fades as it collapses,
 * above a list of rule strings read from a string-array resource. All setup happens once in
 * onCreate after the layout is inflated, and RuleAdapter renders each string as one row.
 */
package com.zalvaza.himabu.rule

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding3.material.offsetChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import app.imageloader.ignoreResult
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.getTintedDrawable
import kotlinx.android.synthetic.main.activity_rule.*

class RuleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view properties used below resolve against this layout, so it must be set
        // before any of them are read.
        setContentView(R.layout.activity_rule)

        setUpToolbar(toolbar, tintColorResId = R.color.ic_1_on_dark)
        title = ""

        // The cover's alpha is then driven by the app bar offset, which runs from 0 when expanded
        // to -totalScrollRange when collapsed; with a range of 300, an offset of -150 gives (300 -
        // 150) / 300 = 0.5.
        imageCover.let { imageView ->
            imageView.background = getTintedDrawable(R.drawable.bg_rules_top)
        }

        // Fade the cover image out as the app bar collapses
        appBarLayout.offsetChanges()
                .map { offset ->
                    (appBarLayout.totalScrollRange.toFloat() + offset) / appBarLayout.totalScrollRange
                }
                .subscribe({ percentage ->
                    imageCover.alpha = percentage
                }, {}).ignoreResult()

        recycleView.let { view ->
            view.layoutManager = LinearLayoutManager(view.context)
            view.setHasFixedSize(true)
            BindingAdapter {
                RuleAdapter()
            }.apply {
                // Items keep the resource array's order, so the first string lands at position 0,
                // which RuleAdapter shows as the highlighted rule.
                setItems(view.resources.getStringArray(R.array.himabu_rules).toList())
            }.also { adapter ->
                view.adapter = adapter
            }

            view.addItemDecoration(GridSpacingDecoration(R.color.divider, 1f))
        }
    }
}
