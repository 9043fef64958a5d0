package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Group

/**
 * Reply of HimabuApi.getGroup, updateGroup and joinGroup.
 */
class GetGroupResponse(
    val group: Group?
)
