/*
 * Group data model with a membership eligibility check. Gender and school type are stored as raw
 * integers and exposed only through gender() and schoolType(), which map them to enums.
 * schoolType() resolves its mapper from the Koin container on every call. canJoin uses both
 * mappings, together with the place field, as restrictions that a user must match, and skips any
 * restriction that is unset.
 */
package com.zalvaza.himabu.model

import android.text.TextUtils
import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.model.realm.User
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

class Group(
        val id: Long = 0L,
        val topic: String? = null,
        val description: String? = null,
        val userId: Long = 0L,
        val groupsUsersCount: Int = 0,
        val postsCount: Int = 0,
        val secret: Boolean = false,
        private val gender: Int? = null,
        private val schoolType: Int? = null,
        val place: String? = null,
        val isPrivate: Boolean = false,
        val onlyVerifiedAge: Boolean = false,
        val updatedAt: Long = 0L,
        val coverImage: String? = null,
        val coverImageThumbnail: String? = null,
        val owner: User? = null,
        var isJoined: Boolean = false,
        var isPending: Boolean = false,
        val pendingCount: Int? = null,
        val groupCategoryId: Long = 0L,
        var unreadCounts: Int? = null,
        val moderatorIds: List<Long> = listOf(),
        val seizable: Boolean = false
) : KoinComponent {
    class Role(
            val isModerator: Boolean,
            val isOwner: Boolean
    )

    /**
     * The moderator flag comes from the id list, while the owner flag compares the whole user with
     * owner, so it is false when owner is null.
     */
    fun getRole(user: User): Role {
        return Role(moderatorIds.contains(user.id), user == owner)
    }

    fun gender() = Gender.valueOf(gender)

    // Resolves the SchoolTypeMapper from the dependency container and maps the stored id.
    fun schoolType(): SchoolType {
        // The lookup runs on each call, so canJoin can perform it twice.
        val parameters = emptyParameterDefinition()
        return (getKoin().instanceRegistry.resolve(InstanceRequest("", SchoolTypeMapper::class, null, parameters)) as SchoolTypeMapper)
                .mapFromId(schoolType)
    }

    /**
     * A null user is always rejected, and each restriction below applies only when it is set.
     */
    fun canJoin(user: User?): Boolean {
        if (user == null) {
            return false
        }

        // A null or empty place means no place restriction; otherwise the user's prefecture must
        // equal it exactly.
        if (!TextUtils.isEmpty(place) && user.prefecture != place) {
            return false
        }

        // NONE means the group accepts any gender.
        if (gender() != Gender.NONE && user.gender() != gender()) {
            return false
        }

        if (schoolType() != SchoolType.NONE && user.schoolType() != schoolType()) {
            return false
        }

        return true
    }
}
