package com.zalvaza.himabu.api.custom

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A request body with no content and no content type.
 */
class EmptyRequestBody : RequestBody() {
    /**
     * With a null content type and nothing written, the request sends a zero-length body.
     */
    override fun contentType(): MediaType? = null

    override fun writeTo(sink: BufferedSink) {}
}
