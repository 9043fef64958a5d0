package com.zalvaza.himabu.api.response

/**
 * State of the user's ID card check request, as the server names it. value is what is stored in
 * AppPreferences.idCardCheckStatus; NONE (no request) has none.
 */
enum class IdCardCheckRequestStatus(val value: String?) {
    NONE(null),
    PENDING("pending"),
    CHECKING("checking"),
    ALREADY_CHECKING("already_checking"),
    FAILED("failed"),
    ERROR("error"),
    SUCCESS("success"),
    ALREADY_SUCCESS("already_success");

    companion object {
        /**
         * Null, empty or unknown values map to NONE.
         */
        fun fromValue(value: String?): IdCardCheckRequestStatus =
            values().firstOrNull { it.value != null && it.value == value } ?: NONE
    }
}
