package jp.bralevio.android.utils.view

import app.core.ui.list.section.SectionBinding

/**
 * [BindingAdapter] fed with header, items and footer sections.
 */
open class SectionedAdapter(vararg factories: () -> ItemBinding<*>) : BindingAdapter(*factories) {

    /**
     * Shows header, items and footer of [section] in that order, replacing the current items.
     */
    fun submitSections(section: SectionBinding) {
        setItems(section)
    }
}
