/*
 * Wraps a Feedback: rating, optional comment, conference ID, current user count.
 */
package com.zalvaza.himabu.api.request

class WebRtcFeedbackRequest(
    val feedback: Feedback
) {
    data class Feedback(
        val rating: Int,
        val comment: String?,
        val conferenceId: Int,
        val currentUsersCount: Int
    )
}
