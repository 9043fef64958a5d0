/*
 * Slows, records and alters API traffic for testing, and only when the config is in debug mode and
 * the request URL contains the debug menu's URL filter. Matching requests first sleep for the
 * configured delay, then go through the Chuck recorder or straight on. Their response is rebuilt
 * with an optional forced status code and an optional mock error body. Every setting is read from
 * DebugMenu.settings on each call, so changes take effect on the next request.
 */
package com.zalvaza.himabu.api.interceptor

import android.content.Context
import android.os.SystemClock
import app.media.MimeTypes
import com.readystatesoftware.chuck.ChuckInterceptor
import com.zalvaza.himabu.DebugMenu
import com.zalvaza.himabu.HimabuConfig
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

@Suppress("unused")
class DebugInterceptor(context: Context, private val config: HimabuConfig) : Interceptor {
    private val chuckInterceptor = ChuckInterceptor(context).apply { showNotification(false) }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!config.isDebug || !request.url.toString().contains(DebugMenu.settings.urlResponseFilter))
            return chain.proceed(request)

        // SystemClock.sleep takes milliseconds and blocks this network thread for that long.
        SystemClock.sleep(DebugMenu.settings.networkDelay)

        val response = if (DebugMenu.settings.useChuck)
            chuckInterceptor.intercept(chain)
        else
            chain.proceed(request)

        val newResponse = response.newBuilder()

        // A setting of 0 keeps the real status code; any other value replaces it.
        newResponse.code(
            if (DebugMenu.settings.networkErrorCode == 0) response.code
            else DebugMenu.settings.networkErrorCode
        )

        newResponse.body(
            if (DebugMenu.settings.responseErrorCode == 0) response.body
            else {
                // ban_until is added only when positive. For example, error code 5 with ban 0
                // gives {"message":"MockError","error_code":5}.
                val banUntil = DebugMenu.settings.responseBanUntil.takeIf { it > 0 }
                """
                    {"message":"MockError","error_code":${DebugMenu.settings.responseErrorCode}${banUntil?.let { ",\"ban_until\":${it}" } ?: ""}}
                """.trimIndent().toResponseBody(MimeTypes.plainTextType)
            }
        )

        return newResponse.build()
    }
}
