package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.GroupCategory

/**
 * Reply of HimabuApi.getGroupCategories, in the server's order.
 */
class GetGroupCategoriesResponse(
    val groupCategories: List<GroupCategory>
)
