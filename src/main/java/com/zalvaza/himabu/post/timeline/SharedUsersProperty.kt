/*
 * A delegate for a List<User> that resubmits each new value to the fragment's sharedUsersAdapter.
 */
package com.zalvaza.himabu.post.timeline

import app.core.ui.list.section.SectionBinding
import com.zalvaza.himabu.model.realm.User
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/** 共有ユーザー一覧が変わったら表示を更新する */
class SharedUsersProperty(initialValue: List<User>, private val fragment: TimelineFragment) : ObservableProperty<List<User>>(initialValue) {
    /**
     * This runs after every assignment, even of an equal list, but not for initialValue;
     * cooldownItem goes first, then the new list.
     */
    override fun afterChange(property: KProperty<*>, oldValue: List<User>, newValue: List<User>) = fragment.sharedUsersAdapter.submit(SectionBinding(listOf(fragment.cooldownItem), newValue, emptyList()))
}
