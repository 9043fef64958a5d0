package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Review

/**
 * Reply of HimabuApi.getMyReviews and getUserReviews: one page of reviews.
 */
class GetUserReviewsResponse(
    val reviews: List<Review>
)
