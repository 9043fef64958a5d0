package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.createGroup: the new group's id, which is then fetched with getGroup.
 */
class CreateGroupResponse(
    val groupId: Long
)
