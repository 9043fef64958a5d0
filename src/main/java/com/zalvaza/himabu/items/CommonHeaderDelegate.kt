/*
 * Binds a header title that comes either from a plain string or from a string resource;
 * CommonHeaderItem hides which one behind resolveText, which is called with the view's resources
 * on each bind.
 */
package com.zalvaza.himabu.items

import android.content.res.Resources
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.item_common_header.*

class CommonHeaderDelegate : ItemBinding<CommonHeaderDelegate.CommonHeaderItem>(R.layout.item_common_header) {

    override fun matches(item: Any) = item is CommonHeaderItem

    override fun bindItem(item: CommonHeaderItem) {
        textTitle.text = item.resolveText(resources)
    }

    // The private constructor makes callers use the two factories, each of which fills only one of
    // the two fields.
    class CommonHeaderItem private constructor(private val text: String, @StringRes private val textResId: Int) {

        companion object {
            /**
             * For example, fromText("News") stores resource id 0, so resolveText skips getString
             * and returns "News".
             */
            fun fromText(text: String) = CommonHeaderItem(text, 0)
            fun fromResId(@StringRes textResId: Int) = CommonHeaderItem("", textResId)
        }

        // A non-zero resource id takes precedence over the plain text
        fun resolveText(resources: Resources) = textResId.let { if (it != 0) it else null }?.let(resources::getString)
                ?: text
    }
}
