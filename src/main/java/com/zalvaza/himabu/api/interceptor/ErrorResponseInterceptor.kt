/*
 * Turns failed responses into app-wide reactions while still passing them on to the caller.
 * Successful responses go through untouched. For a failure, the body is read and parsed as an
 * ErrorResponse, and a ServerErrorInfo event with the request path, method and query is posted on
 * the default EventBus. Some error kinds also trigger a logout, a ban update or the update
 * callback. The body is then rebuilt from the read string, because reading it consumes the
 * original stream.
 */
package com.zalvaza.himabu.api.interceptor

import com.zalvaza.himabu.ban.Ban
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.error.ErrorResponse
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.main.UpdateChecker
import com.zalvaza.himabu.event.ServerErrorInfo
import com.zalvaza.himabu.util.JsonParser
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import de.greenrobot.event.EventBus
import java.util.concurrent.TimeUnit

class ErrorResponseInterceptor(
    private val account: AccountManager,
    private val ban: Ban,
    private val updater: UpdateChecker
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)

        if (response.isSuccessful)
            return response

        // A response with no body is returned as it is.
        return response.body?.run {
            val body = string()

            // If parsing returns null, no event is posted, but the body is still restored below.
            JsonParser.fromJson(body, ErrorResponse::class.java)?.let { errorResponse ->
                val serverError = ServerError.fromCode(errorResponse.errorCode)

                EventBus.getDefault().post(ServerErrorInfo(
                    serverError,
                    request.url.encodedPath,
                    request.method,
                    request.url.query
                ))

                when (serverError) {
                    ServerError.AccessTokenInvalid ->
                        account.logout(AccountManager.LogoutReason.SERVER_TOKEN_INVALID).subscribe({}, {})
                    ServerError.UserBanned -> ban.updateBanUntil()
                    ServerError.UserTemporaryBanned -> errorResponse.banUntil?.let {
                        // The server's ban time is in seconds; for example, 60 becomes 60000 ms.
                        // With no banUntil, nothing is updated.
                        ban.updateBanUntil(TimeUnit.SECONDS.toMillis(it))
                    }
                    ServerError.InvalidAppVersion -> updater.callback.invoke()
                    else -> {}
                }
            }

            val mediaType = contentType()
            close()

            // The same text and content type are given back, so later readers can still read the
            // error body.
            response.newBuilder().body(body.toResponseBody(mediaType)).build()
        } ?: response
    }
}
