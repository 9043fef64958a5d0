package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Post

/**
 * Reply of HimabuApi.createRepost and createConferenceCallPost; PostCreator also wraps the post
 * returned by the other create calls in it.
 */
class CreatePostResponse(
    val post: Post?
)
