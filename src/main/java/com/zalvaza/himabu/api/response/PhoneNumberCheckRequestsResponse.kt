package com.zalvaza.himabu.api.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of HimabuApi.getPhoneNumberCheckRequests: the state of the user's phone number check
 * and whether the check is required of the user.
 */
class PhoneNumberCheckRequestsResponse(
    private val status: Status?,
    private val required: Boolean
) {
    enum class Status {
        @SerializedName("none")
        NONE,
        @SerializedName("pending")
        PENDING,
        @SerializedName("success")
        SUCCESS
    }

    /** An absent or unknown status is NONE. */
    fun status(): Status = status ?: Status.NONE

    fun required(): Boolean = required
}
