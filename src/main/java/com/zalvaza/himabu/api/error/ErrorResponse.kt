package com.zalvaza.himabu.api.error

import com.google.gson.annotations.SerializedName

/**
 * An errorCode of 0 maps to ServerError.Unknown through fromCode. The keys are the server's
 * (error_code, ban_until), whichever Gson reads the body.
 */
class ErrorResponse(
    val message: String? = null,
    @SerializedName("error_code") val errorCode: Int = 0,
    @SerializedName("ban_until") val banUntil: Long? = null
)
