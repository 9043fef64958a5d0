/*
 * Holds one review's id, comment, two users (user and reviewer), creation time and mutual flag,
 * each with a default.
 */
package com.zalvaza.himabu.model

import com.zalvaza.himabu.model.realm.User

class Review(
    val id: Long = 0,
    val comment: String = "",
    val user: User? = null,
    val reviewer: User? = null,
    val createdAt: Long = 0,
    val mutualReview: Boolean = false
)
