package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.likePosts. The app reads nothing from its body; only success or failure counts.
 */
class LikePostsResponse
