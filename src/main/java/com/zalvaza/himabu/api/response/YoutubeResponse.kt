package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.YoutubeItem

/**
 * Reply of ExternalApi.getYoutubeItem (YouTube Data API videos list); empty when the id is
 * unknown.
 */
class YoutubeResponse(
    val items: List<YoutubeItem>
)
