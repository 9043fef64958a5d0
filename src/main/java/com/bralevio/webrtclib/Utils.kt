/*
 * Rewrites an SDP description so that a chosen codec's payload types come first on the first audio
 * or video media line. sdpPreferCodec splits the SDP into CRLF lines, collectPayloadTypes finds
 * the codec's payload numbers in its rtpmap attributes, and movePayloadTypesToFront reorders the
 * format list of that media line. Any step that finds nothing leaves the SDP untouched, and
 * logging is gated by LogConfig.level.
 */
package com.bralevio.webrtclib

import android.annotation.SuppressLint
import android.util.Log
import app.qr.util.LogConfig
import okhttp3.OkHttpClient
import java.util.regex.Pattern
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object Utils {

    private const val MEDIA_DESCRIPTION_ARGUMENT_DELIMITER = " "
    private const val SDP_LINE_DELIMITER = "\r\n"

    fun collectPayloadTypes(codec: String, lines: List<String>): List<String> {
        // The codec name is inserted into the regex as is. A line such as "a=rtpmap:111
        // opus/48000/2" with codec "opus" yields "111", and the optional \r tolerates a leftover
        // carriage return. Matches come from every line given, in line order.
        val pattern = Pattern.compile("^a=rtpmap:(\\d+) $codec(/\\d+)+[\r]?$")
        return lines
            .map { pattern.matcher(it) }
            .filter { it.matches() }
            .map { it.group(1) }
    }

    fun movePayloadTypesToFront(preferredPayloadTypes: List<String>, mediaLine: String): String? {
        // The format of a media description line should be: m=<media> <port> <proto> <fmt> ...
        val mediaComponents = mediaLine.split(MEDIA_DESCRIPTION_ARGUMENT_DELIMITER)
            .dropLastWhile { it.isEmpty() }
        // The line needs more than three tokens, meaning the m=, port and protocol fields plus at
        // least one format; empty tokens left by a trailing space have already been dropped.
        if (mediaComponents.size <= 3) {
            if (LogConfig.level >= 1) {
                Log.e(
                    "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} Wrong SDP media description format: $mediaLine"
                )
            }
            return null
        }
        val header = mediaComponents.take(3)
        val payloadTypes = mediaComponents.drop(3)
        // List subtraction removes every occurrence of the preferred types from the rest, so none
        // is listed twice; for example "m=audio 9 RTP/SAVPF 103 111 9" with ["111"] becomes
        // "m=audio 9 RTP/SAVPF 111 103 9".
        val newPayloadTypes = (preferredPayloadTypes + (payloadTypes - preferredPayloadTypes))
        return (header + newPayloadTypes).joinToString(" ")
    }

    /**
     * Moves the payload types of the codec to the front of the first "m=audio " or "m=video " line.
     * If there is no such line or codec, it returns SDP as is.
     */
    fun sdpPreferCodec(sdpDescription: String, codec: String, isAudio: Boolean): String {
        // Dropping trailing empty strings removes the piece after the final CRLF, which is
        // restored as a postfix when the lines are rejoined.
        val lines = sdpDescription.split(SDP_LINE_DELIMITER).dropLastWhile { it.isEmpty() }
        val mutableLines = lines.toMutableList()
        val mediaDescription = if (isAudio) "m=audio " else "m=video "

        // Only the first line starting with the media prefix is changed, even if the SDP has
        // several sections of that kind.
        val mediaDescriptionLineIndex = mutableLines
            .map { it.startsWith(mediaDescription) }
            .indexOfFirst { it }

        if (mediaDescriptionLineIndex == -1) {
            if (LogConfig.level >= 2) {
                Log.d(
                    "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} No media description line, can't prefer $codec"
                )
            }
            return sdpDescription
        }

        // Payload types are gathered from the whole SDP, not only from the chosen media section.
        val preferredPayloadTypes = collectPayloadTypes(codec, mutableLines)
        if (preferredPayloadTypes.isEmpty()) {
            if (LogConfig.level >= 2) {
                Log.d(
                    "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} No payload types with name $codec"
                )
            }
            return sdpDescription
        }

        val oldLine = mutableLines[mediaDescriptionLineIndex]
        val newLine = movePayloadTypesToFront(preferredPayloadTypes, oldLine)

        if (newLine != null) {
            if (LogConfig.level >= 2) {
                Log.d(
                    "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} Change description from: ${mutableLines[mediaDescriptionLineIndex]} to $newLine"
                )
            }
            mutableLines[mediaDescriptionLineIndex] = newLine
            return mutableLines.joinToString(SDP_LINE_DELIMITER, postfix = SDP_LINE_DELIMITER)
        } else {
            return sdpDescription
        }
    }

    fun getUnsafeOkHttpClient(): OkHttpClient.Builder {
        try {
            val allTrustingTrustManager = AllTrustingTrustManager()
            val trustAllCerts: Array<TrustManager> = arrayOf(allTrustingTrustManager)

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, java.security.SecureRandom())
            val sslSocketFactory = sslContext.socketFactory

            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(sslSocketFactory, allTrustingTrustManager)
            builder.hostnameVerifier { _, _ -> true }

            return builder
        } catch (e: Exception) {
            return OkHttpClient.Builder()
        }
    }

    @SuppressLint("TrustAllX509TrustManager")
    private class AllTrustingTrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
    }
}
