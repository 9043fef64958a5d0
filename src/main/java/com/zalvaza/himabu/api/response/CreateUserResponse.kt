package com.zalvaza.himabu.api.response

/**
 * Reply of the sign-up and sign-in calls (createUser, loginWithSns, loginWithEmail, restoreUser).
 * Sign-up reads the user's id as id, the sign-in calls as userId.
 */
class CreateUserResponse(
    val id: Long,
    val userId: Long,
    val accessToken: String?
)
