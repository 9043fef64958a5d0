package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getIdCardCheckRequest: the state of the user's ID card check request and
 * whether the check is required of the user.
 */
class IdCardCheckRequestResponse(
    private val status: String?,
    private val required: Boolean
) {
    /** An absent or unknown status is NONE. */
    fun status(): IdCardCheckRequestStatus = IdCardCheckRequestStatus.fromValue(status)

    fun required(): Boolean = required
}
