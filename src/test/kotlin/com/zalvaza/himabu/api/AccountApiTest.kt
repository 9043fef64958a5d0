package com.zalvaza.himabu.api

import android.app.Application
import android.preference.PreferenceManager
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.api.request.LoginEmailUserRequest
import com.zalvaza.himabu.ban.Ban
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.main.UpdateChecker
import com.zalvaza.himabu.util.FeatureGate
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.startKoin
import org.koin.dsl.module.module
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.StubServer
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The API layer as apiModule joins it (Retrofit, HeaderInterceptor, ErrorResponseInterceptor)
 * against the stand-in backend. The parts apiModule injects come from a small module here until
 * the app's own modules are in the build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountApiTest : KoinComponent {

    private val server = StubServer(port = 0)

    @Before
    fun setUp() {
        server.start()
        System.setProperty("himabu.baseUrl", server.baseUrl)
        System.setProperty("himabu.outsideUrl", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        Realm.init(app)
        val parts = module {
            single { HimabuConfig.createSupport() }
            single { AppPreferences(PreferenceManager.getDefaultSharedPreferences(app)) }
            single { DeviceInfo(app, get()) }
            single<RealmStore<RealmObject>> {
                RealmDataStore(RealmConfiguration.Builder().name(UUID.randomUUID().toString()).build())
            }
            single { AccountManager(get(), get(), get<RealmStore<RealmObject>>()) }
            single { Ban(get(), get()) }
            single { UpdateChecker(get(), get()) }
            single { FeatureGate() }
        }
        app.startKoin(app, listOf(parts, apiModule))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("himabu.baseUrl")
        System.clearProperty("himabu.outsideUrl")
    }

    private fun logIn(email: String, password: String): Long {
        val config = get<HimabuConfig>()
        val login = get<HimabuApi>().loginWithEmail(
            LoginEmailUserRequest(apiKey = config.apiKey, email = email, password = password, uuid = "device-1")
        ).blockingGet()
        get<AccountManager>().login(login.userId, login.accessToken!!)
        return login.userId
    }

    @Test
    fun logInWithEmailThenReadOwnProfile() {
        server.createAccount("Nok", "device-1", "nok@example.com", "secret")

        val userId = logIn("nok@example.com", "secret")

        val profile = get<HimabuApi>().getUserProfile(userId).blockingGet()
        assertEquals("Nok", profile.user!!.nickname)
        assertEquals(userId, get<AccountManager>().currentUser!!.id)
    }

    @Test
    fun wrongPasswordIsReportedAsIncorrectPassword() {
        server.createAccount("Nok", "device-1", "nok@example.com", "secret")

        val error = get<HimabuApi>().loginWithEmail(
            LoginEmailUserRequest(apiKey = get<HimabuConfig>().apiKey, email = "nok@example.com", password = "wrong")
        ).test().awaitDone(5, TimeUnit.SECONDS).errors().single()

        assertEquals(ServerError.IncorrectPassword, ServerError.getErrorType(error))
    }

    @Test
    fun revokedTokenLogsTheUserOut() {
        server.createAccount("Nok", "device-1", "nok@example.com", "secret")
        val userId = logIn("nok@example.com", "secret")
        val account = get<AccountManager>()
        val logouts = account.logoutEvents.test()
        server.revokeTokens(userId)

        get<HimabuApi>().getUserProfile(userId).test().awaitDone(5, TimeUnit.SECONDS)

        logouts.awaitCount(1)
        assertEquals(AccountManager.LogoutReason.SERVER_TOKEN_INVALID, logouts.values().single().reason)
        assertNull(account.currentUser)
    }

    @Test
    fun settingsHostNamedInFullIsAskedOnThisMachine() {
        server.appSettings["is_maintenanced"] = "1"

        val config = get<HimabuApi>().getAppConfig(get<HimabuConfig>().remoteConfigAppName).blockingGet()

        assertEquals("1", config.app.settings.isMaintenanced())
    }
}
