package com.zalvaza.himabu.model.realm

import io.realm.RealmObject

/**
 * Another user as stored with a chat room: the friend of a one-to-one room, a room member or owner, or
 * a participant of a conference call.
 */
open class Friend : RealmObject() {
    var id: Long = 0
    var nickname: String? = null
    var profileIcon: String? = null
    var profileIconThumbnail: String? = null
    var coverImage: String? = null
    var title: String? = null

    var isPrivate: Boolean = false
    var followPending: Boolean = false
    var followedBy: Boolean = false
    var mutualChat: Boolean = false
    var vip: Boolean = false

    var postsCount: Int = 0
    var groupsUsersCount: Int = 0
    var reviewsCount: Int = 0
    var loginStreakCount: Int = 0
    var createdAt: Long = 0

    var mobileVerified: Boolean = false
    var idVerified: Boolean = false

    /**
     * The same titles as User.TITLE_ADMIN and User.TITLE_OFFICIAL.
     */
    fun isAdminOrOfficial(): Boolean {
        return title == "admin" || title == "official"
    }
}
