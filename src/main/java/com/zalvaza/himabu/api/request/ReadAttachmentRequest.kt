/*
 * Holds optional attachment message IDs, null unless given.
 */
package com.zalvaza.himabu.api.request

class ReadAttachmentRequest(
    val attachmentMsgIds: List<Long>? = null
)
