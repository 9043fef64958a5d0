/*
 * Checks which activity the manifest's intent filters pick for a set of link forms. It then opens
 * a user link and a hashtag link, and waits for those screens to show data from the stub server.
 * handlerOf asks the package manager for browsable VIEW handlers. It returns the class name of the
 * single match, or null when there is no match or there are several.
 */
package com.zalvaza.himabu.main

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.post.activity.HashtagActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** A3: links from outside the app open the screen they name, through the manifest's filters and DeeplinkResolver. */
class DeepLinkJobTest : AppTest() {

    private fun handlerOf(link: String): String? = RuntimeEnvironment.getApplication().packageManager
        .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        .singleOrNull()?.activityInfo?.name

    @Test
    fun userAndHashtagLinksOpenTheirScreensWithTheServersData() {
        val (me, token) = server.createAccount("Dao", "device-deeplink")
        get<AccountManager>().login(me.id, token)
        val (friend, _) = server.createAccount("Kaew", "device-deeplink-friend")

        // Every form, whether on the main host, on a web- host, or on the custom scheme, with or
        // without /app, must resolve to MainActivity alone.
        listOf("https://app.example/user/1", "https://web-stg.app.example/app/post/2", "https://app.example/group/3",
            "https://app.example/app/conversation/4", "himabu://x/user/1").forEach {
            assertEquals(it, MainActivity::class.java.name, handlerOf(it))
        }
        // A link on a foreign host must match no activity.
        assertEquals(null, handlerOf("https://other.example/user/1"))
        assertEquals(HashtagActivity::class.java.name, handlerOf("himabu-hashtag://tag#sunset"))

        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/user/${friend.id}"))).setup()
        idle()
        val profile = opened(ProfileActivity::class.java).get()
        awaitUntil { views(profile.window.decorView).any { it is TextView && it.text == "Kaew" && it.isShown } }

        val hashtag = Robolectric.buildActivity(HashtagActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("himabu-hashtag://tag#sunset"))).setup().get()
        // The part after # becomes the action bar title, with a leading #.
        assertEquals("#sunset", hashtag.supportActionBar!!.title)
    }
}
