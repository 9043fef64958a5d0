package com.zalvaza.himabu.model

/**
 * What a share post refers to: a post (repost) or a group (group share).
 */
class Shareable(
    referencedPost: Post? = null,
    referencedGroup: Group? = null
) {
    val post: Post? = referencedPost
    val group: Group? = referencedGroup
}
