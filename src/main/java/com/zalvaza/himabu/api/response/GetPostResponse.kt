package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Post

/**
 * Reply of HimabuApi.getPost; post is null when the server sends none.
 */
class GetPostResponse(
    val post: Post?
)
