package com.zalvaza.himabu.api.error

/**
 * An errorCode of 0 maps to ServerError.Unknown through fromCode.
 */
class ErrorResponse(
    val message: String? = null,
    val errorCode: Int = 0,
    val banUntil: Long? = null
)
