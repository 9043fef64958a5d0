/*
 * Calls HimabuApi directly through the client Koin provides, with no screens involved. logIn posts
 * an email login and passes the returned user ID and token to AccountManager, so later calls are
 * made as that user. The tests cover four cases. A user reads their own profile. A wrong-password
 * failure maps to ServerError.IncorrectPassword. A revoked token produces one SERVER_TOKEN_INVALID
 * logout that clears the current user. App settings set on the server are read back.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.api.request.LoginEmailUserRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get
import java.util.concurrent.TimeUnit

/**
 * The API layer as apiModule joins it in the app (Retrofit, HeaderInterceptor,
 * ErrorResponseInterceptor, OutsideHostInterceptor) against the stand-in backend.
 */
class AccountApiTest : AppTest() {

    /**
     * The !! on accessToken fails the test here if the login response has no token.
     */
    private fun logIn(email: String, password: String): Long {
        val config = get<HimabuConfig>()
        val login = get<HimabuApi>().loginWithEmail(
            LoginEmailUserRequest(apiKey = config.apiKey, email = email, password = password, uuid = "device-1")
        ).blockingGet()
        // Later API calls in the same test go out as this user only after AccountManager holds the
        // ID and token.
        get<AccountManager>().login(login.userId, login.accessToken!!)
        return login.userId
    }

    @Test
    fun logInWithEmailThenReadOwnProfile() {
        server.createAccount("Nok", "device-1", "api1@example.com", "secret")

        val userId = logIn("api1@example.com", "secret")

        val profile = get<HimabuApi>().getUserProfile(userId).blockingGet()
        assertEquals("Nok", profile.user!!.nickname)
        assertEquals(userId, get<AccountManager>().currentUser!!.id)
    }

    @Test
    fun wrongPasswordIsReportedAsIncorrectPassword() {
        server.createAccount("Nok", "device-1", "api2@example.com", "secret")

        // test().awaitDone waits up to five seconds and keeps the error instead of throwing it, so
        // the single error can be classified below.
        val error = get<HimabuApi>().loginWithEmail(
            LoginEmailUserRequest(apiKey = get<HimabuConfig>().apiKey, email = "api2@example.com", password = "wrong")
        ).test().awaitDone(5, TimeUnit.SECONDS).errors().single()

        assertEquals(ServerError.IncorrectPassword, ServerError.getErrorType(error))
    }

    @Test
    fun revokedTokenLogsTheUserOut() {
        server.createAccount("Nok", "device-1", "api3@example.com", "secret")
        val userId = logIn("api3@example.com", "secret")
        val account = get<AccountManager>()
        // The observer is attached before the revoke and the call, so the logout event cannot be
        // missed.
        val logouts = account.logoutEvents.test()
        server.revokeTokens(userId)

        // The request's own result is not checked, only its effect on the session.
        get<HimabuApi>().getUserProfile(userId).test().awaitDone(5, TimeUnit.SECONDS)

        // This waits for the first logout event. single then fails if more than one has arrived.
        logouts.awaitCount(1)
        assertEquals(AccountManager.LogoutReason.SERVER_TOKEN_INVALID, logouts.values().single().reason)
        assertNull(account.currentUser)
    }

    @Test
    fun settingsHostNamedInFullIsAskedOnThisMachine() {
        // The server's settings map takes string values, and isMaintenanced returns the same
        // string "1".
        server.appSettings["is_maintenanced"] = "1"

        val config = get<HimabuApi>().getAppConfig(get<HimabuConfig>().remoteConfigAppName).blockingGet()

        assertEquals("1", config.app.settings.isMaintenanced())
    }
}
