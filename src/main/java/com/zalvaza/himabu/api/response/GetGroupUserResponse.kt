package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of HimabuApi.searchGroupMembers and getGroupModerators: group membership entries, whose
 * user may be missing.
 */
class GetGroupUserResponse(
    val groupUsers: List<GroupUser>
) {
    class GroupUser(
        val user: User?
    )
}
