package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/*
 * Request plumbing of the stand-in backend (see StubServer.kt): the parsed request a route
 * handler gets, multipart and query parsing, the error a handler throws, and the signing
 * helpers the app's requests are checked with.
 */

/**
 * The error codes the app knows (mirrors com.zalvaza.himabu.api.error.ServerError; only the ones
 * the stand-in answers with).
 */
object Codes {
    const val INVALID_PARAMETER = -1
    const val REGISTERED_USER = -2
    const val SCREEN_NAME_TAKEN = -4
    const val USER_NOT_FOUND = -5
    const val INCORRECT_PASSWORD = -11
    const val USER_BLOCKED = -12
    const val PRIVATE_USER = -13
    const val APPLICATION_NOT_FOUND = -14
    const val BAD_SNS_CREDENTIALS = -15
    const val CANNOT_DISCONNECT_SNS = -17
    const val ACCESS_TOKEN_INVALID = -18
    const val USER_BANNED = -20
    const val USER_TEMPORARY_BANNED = -21
    const val SCHOOL_INFO_CHANGE = -22
    const val CANNOT_DELETE_NEW_USER = -26
    const val INVALID_CURRENT_PASSWORD = -201
    const val INVALID_PASSWORD = -202
    const val EMAIL_TAKEN = -203
    const val NOT_A_VIP_USER = -326
    const val BLOCKING_LIMIT_EXCEEDED = -331
    const val QUOTA_LIMIT_EXCEEDED = -343
    const val INVALID_APP_VERSION = -800
    const val NOT_FOUND = 404
    const val INTERNAL_SERVER_ERROR = 500
}

/**
 * Thrown by a handler to answer with an error body. [banUntil] is in epoch seconds.
 */
class ApiError(val status: Int, val code: Int, message: String, val banUntil: Long? = null) : RuntimeException(message) {
    companion object {
        fun invalid(what: String) = ApiError(400, Codes.INVALID_PARAMETER, "Invalid parameter: $what")
        fun userNotFound() = ApiError(404, Codes.USER_NOT_FOUND, "User not found")
        fun tokenInvalid() = ApiError(401, Codes.ACCESS_TOKEN_INVALID, "Access token invalid")
        fun notFound(what: String) = ApiError(404, Codes.NOT_FOUND, "Not found: $what")
    }
}

/**
 * A raw (non-JSON) answer, e.g. an uploaded image.
 */
class Raw(val bytes: ByteArray, val contentType: String, val status: Int = 200)

/**
 * One multipart part; [filename] is set for file uploads.
 */
class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

/**
 * A request as a route handler sees it. Parameters are looked up in the multipart parts, then
 * the JSON body's top-level keys, then the query string.
 */
class Call(
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, List<String>>,
    val headers: Headers,
    val body: ByteArray,
    val remoteIp: String
) {
    /** The user the access token belongs to, for routes that need one. */
    var user: StubUser? = null

    val me: StubUser get() = user ?: throw ApiError.tokenInvalid()

    private val contentType: String = headers.getFirst("Content-Type") ?: ""

    val parts: Map<String, List<Part>> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        if (contentType.startsWith("multipart/") && boundary != null) parseMultipart(body, boundary) else emptyMap()
    }

    val json: JsonObject? by lazy {
        if (!contentType.contains("json") || body.isEmpty()) null
        else try {
            JsonParser.parseString(String(body, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            throw ApiError.invalid("body")
        }
    }

    /** Every value of [name] (a multi-valued part or query like user_ids[]). */
    fun params(name: String): List<String> {
        parts[name]?.let { list -> return list.map { it.text } }
        json?.get(name)?.let { e ->
            if (e.isJsonArray) return e.asJsonArray.map { it.asString }
            if (e.isJsonPrimitive) return listOf(e.asString)
        }
        return query[name] ?: emptyList()
    }

    fun param(name: String): String? = params(name).firstOrNull()

    fun required(name: String): String = param(name) ?: throw ApiError.invalid(name)

    fun int(name: String): Int? = param(name)?.let { it.toIntOrNull() ?: throw ApiError.invalid(name) }

    fun long(name: String): Long? = param(name)?.let { it.toLongOrNull() ?: throw ApiError.invalid(name) }

    fun bool(name: String): Boolean? = param(name)?.let {
        when (it.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> throw ApiError.invalid(name)
        }
    }

    fun file(name: String): Part? = parts[name]?.firstOrNull()?.takeIf { it.filename != null }

    fun pathLong(name: String): Long = pathParams[name]?.toLongOrNull() ?: throw ApiError.invalid(name)

    fun header(name: String): String? = headers.getFirst(name)
}

fun parseQuery(raw: String?): Map<String, List<String>> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, MutableList<String>>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
        val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        out.getOrPut(key) { mutableListOf() }.add(value)
    }
    return out
}

/**
 * Splits a multipart/form-data body. The body is read as ISO-8859-1 so that every byte maps to
 * one char and binary parts come back unchanged.
 */
fun parseMultipart(body: ByteArray, boundary: String): Map<String, List<Part>> {
    val text = String(body, Charsets.ISO_8859_1)
    val out = LinkedHashMap<String, MutableList<Part>>()
    val delimiter = "--$boundary"
    for (chunk in text.split(delimiter).drop(1)) {
        if (chunk.startsWith("--")) break
        val headerEnd = chunk.indexOf("\r\n\r\n")
        if (headerEnd < 0) continue
        val headerText = chunk.substring(0, headerEnd)
        var data = chunk.substring(headerEnd + 4)
        if (data.endsWith("\r\n")) data = data.substring(0, data.length - 2)
        var name: String? = null
        var filename: String? = null
        var type: String? = null
        for (line in headerText.split("\r\n")) {
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val key = line.substring(0, colon).trim().lowercase()
            val value = line.substring(colon + 1).trim()
            if (key == "content-disposition") {
                name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(value)?.groupValues?.get(1)
                filename = Regex("filename=\"([^\"]*)\"").find(value)?.groupValues?.get(1)
            } else if (key == "content-type") {
                type = value
            }
        }
        val partName = name?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) } ?: continue
        out.getOrPut(partName) { mutableListOf() }
            .add(Part(partName, filename, type, data.toByteArray(Charsets.ISO_8859_1)))
    }
    return out
}

/** Lower-case hex MD5 of the UTF-8 bytes: the app's request signature (EmojiDetector.hash). */
fun md5Hex(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** Base64 of the HmacSHA256 of [data] keyed with [key], as the app sends it (trimmed). */
fun hmacSha256Base64(key: String, data: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    return Base64.getEncoder().encodeToString(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
}

/**
 * True when [version] is at least [minimum], comparing the first three dot-separated numbers
 * (missing ones count as 0). Unreadable versions are not held back.
 */
fun versionAtLeast(version: String, minimum: String): Boolean {
    val have = version.split('.').map { it.trim().toIntOrNull() ?: return true }
    val need = minimum.split('.').map { it.trim().toIntOrNull() ?: return true }
    for (i in 0..2) {
        val h = have.getOrElse(i) { 0 }
        val n = need.getOrElse(i) { 0 }
        if (h != n) return h > n
    }
    return true
}
