package com.zalvaza.himabu.api.response

/**
 * Reply of the report calls (reportUser, reportPost, reportGroup, reportChatRoom,
 * updateReportImages): the report's id, under which screenshots are then uploaded.
 */
class ReportInAppResponse(
    val reportId: Long?
)
