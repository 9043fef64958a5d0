package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.Message

/**
 * Reply of HimabuApi.getMessages.
 */
class GetMessagesResponse(
    val messages: List<Message>
)
