/*
 * Backs a Boolean delegated property that asks the activity's adapter to redraw every item after
 * each assignment.
 */
package com.zalvaza.himabu.post.create

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Notifies the activity's adapter whenever the observed value changes.
 */
class BooleanPropertyObserver(initialValue: Boolean, value: Boolean,
                              private val activity: CreatePostActivity)
  : ObservableProperty<Boolean>(value) {

  /**
   * ObservableProperty calls this after each set that beforeChange allows, so the redraw happens
   * even when the new value equals the old one.
   */
  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    activity.adapterFor().notifyDataSetChanged()
  }
}
