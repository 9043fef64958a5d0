package com.zalvaza.himabu.api.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of HimabuApi.getCallStatus: whether the opponent can take a call now.
 */
class GetPhoneStatusResponse(
    /** False when the opponent turned calls off. */
    val phoneStatus: Boolean,
    /** Null for any state the app does not know, which counts as not OK. */
    val connectionStatus: ConnectionStatus?
) {
    enum class ConnectionStatus {
        @SerializedName("ok")
        OK
    }
}
