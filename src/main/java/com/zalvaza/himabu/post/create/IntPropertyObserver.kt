package com.zalvaza.himabu.post.create

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Notifies the activity's adapter and updates its text style whenever the observed value changes.
 */
class IntPropertyObserver(initialValue: Int, value: Int,
                          private val activity: CreatePostActivity)
  : ObservableProperty<Int>(value) {

  /**
   * Runs after every assignment, even for an equal value; the adapter refreshes before the text
   * style updates.
   */
  override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
    activity.adapterFor().notifyDataSetChanged()
    activity.updateTextStyleFor()
  }
}
