package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Post

/**
 * Reply of the timeline and post list calls.
 */
class GetPostsResponse(
    val posts: List<Post>
)
