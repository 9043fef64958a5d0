package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.PostTag

/**
 * Reply of HimabuApi.getRecommendedPostTags.
 */
class GetPostTagsResponse(
    val tags: List<PostTag>
)
