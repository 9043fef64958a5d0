/*
 * Singleton function value that accepts a Group and returns Unit without using it.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Group

/** グループを受け取るが何もしない */
internal object GroupIgnorer : (Group) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") group: Group) = Unit
}
