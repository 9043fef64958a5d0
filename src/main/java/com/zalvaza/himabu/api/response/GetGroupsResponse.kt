package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Group

/**
 * Reply of the group list calls (getGroups, getMyGroups, searchGroup, getPopularGroups...); null
 * when the server sends no list.
 */
class GetGroupsResponse(
    val groups: List<Group>?
)
