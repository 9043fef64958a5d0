package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.ConferenceInfo

/**
 * Reply of HimabuApi.sendMessage: the id the server gave the message, and the call a call
 * message started.
 */
class SendMessageResponse(
    val id: Long,
    val conferenceCall: ConferenceInfo?
)
