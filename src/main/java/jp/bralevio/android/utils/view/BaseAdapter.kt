package jp.bralevio.android.utils.view

/**
 * The list adapter under the name the pager dialogs use.
 */
typealias BaseAdapter = BindingAdapter
