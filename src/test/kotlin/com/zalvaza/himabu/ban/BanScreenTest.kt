package com.zalvaza.himabu.ban

import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Shadows.shadowOf

/**
 * A ban the server reports, in its own keys (error_code -20, or -21 with ban_until), reaches the
 * home screen, which hands the user to the ban screen.
 */
class BanScreenTest : AppTest() {

    private fun banScreenAfterBan(email: String, untilSeconds: Long?): String {
        val (user, _) = server.createAccount("Nok", "device-ban", email, "secret1")
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        server.ban(user.id, untilSeconds)

        val activity = launch(MainActivity::class.java)

        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun banForGoodOpensTheBannedScreen() {
        assertEquals(BannedActivity::class.java.name, banScreenAfterBan("ban1@example.com", null))
    }

    @Test
    fun banUntilATimeOpensTheTemporaryBanScreen() {
        val inAnHour = System.currentTimeMillis() / 1000 + 3600
        assertEquals(TemporaryBannedActivity::class.java.name, banScreenAfterBan("ban2@example.com", inAnHour))
    }
}
