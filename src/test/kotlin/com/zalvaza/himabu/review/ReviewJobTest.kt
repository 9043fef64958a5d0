/*
 * Exercises the letters screen reached from the account settings against the stub server: reviews
 * are seeded straight into its social store, the user logs in, and taps on list rows drive
 * approval, replies and bulk deletion. Each check then reads the server's lists under its lock,
 * since the app's requests change them. One test marks a server-side phone check as required and
 * adds an unconfirmed identity, so a reply must first send the user to the phone number check.
 */
package com.zalvaza.himabu.review

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.phonenumbercheck.PhoneNumberCheckActivity
import com.zalvaza.himabu.review.activity.ReviewCreateActivity
import com.zalvaza.himabu.review.activity.ReviewManagementActivity
import com.zalvaza.himabu.review.deletion.ReviewDeletionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubIdentity
import stubserver.StubReview
import stubserver.StubUser

/** C10 read and write letters (reviews), C11 approve pending ones and delete in bulk, from Settings -> Account -> Letters. */
class ReviewJobTest : AppTest() {

    /**
     * Adds a review written by [from] about [about] with the given active flag; the constructor
     * takes the subject's id before the writer's, matching the userId and reviewerId the tests
     * read.
     */
    private fun review(from: StubUser, about: StubUser, comment: String, active: Boolean) = synchronized(server) {
        StubReview(server.content.newId(), about.id, from.id, comment, server.now()).also {
            it.active = active
            server.social.reviews += it
        }
    }

    /**
     * Opens the letters screen from home through Settings and Account, returning the started
     * ReviewManagementActivity.
     */
    private fun openLetters(): ReviewManagementActivity {
        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_review_management)
        return opened(ReviewManagementActivity::class.java).get()
    }

    /** The list row (item_review or item_review_select) showing [text], once loaded. */
    private fun Activity.row(text: String, id: Int): View {
        awaitUntil { shownTexts(window.decorView, text).isNotEmpty() }
        // Starts from the view showing the text and walks up its parents until one contains the
        // view with [id]. If no ancestor does, the walk reaches the window root, whose parent is
        // not a View, and the cast throws.
        var row: View = shownTexts(window.decorView, text).first()
        while (row.findViewById<View>(id) == null) row = row.parent as View
        return row
    }

    @Test
    fun aPendingLetterIsApprovedAndAReplyIsSentSigned() {
        val (me, token) = server.createAccount("Nok", "device-review")
        val (ann, _) = server.createAccount("Ann", "device-review-1")
        val (bee, _) = server.createAccount("Bee", "device-review-2")
        // Ann's letter starts inactive, so it shows as pending with an accept button; Bee's is
        // already active and offers a reply.
        val pending = review(ann, me, "Pending letter from Ann", active = false)
        review(bee, me, "Letter from Bee", active = true)
        get<AccountManager>().login(me.id, token)
        val letters = openLetters()

        click(letters.row("Pending letter from Ann", R.id.buttonAccept).findViewById(R.id.buttonAccept))
        // Accepting turns the stored review active.
        awaitUntil { synchronized(server) { pending.active } }
        click(letters.row("Letter from Bee", R.id.buttonReply).findViewById(R.id.buttonReply))
        val create = opened(ReviewCreateActivity::class.java).get()
        // The first EditText on the create screen takes the letter's text.
        views(create.window.decorView).filterIsInstance<EditText>().first().setText("Thanks Bee")
        tap(create.findViewById(R.id.sendButton))
        // A review from this user about Bee marks that the reply has reached the server.
        awaitUntil { synchronized(server) { server.social.reviews.any { it.reviewerId == me.id && it.userId == bee.id } } }
        val sent = synchronized(server) { server.social.reviews.first { it.reviewerId == me.id } }
        assertEquals("Thanks Bee", sent.comment)
        // The reply is stored inactive and Bee gets a review_pending activity, so it waits for
        // Bee's approval.
        assertTrue("waits for Bee's approval", !sent.active)
        assertTrue(synchronized(server) { server.content.activities.any { it.userId == bee.id && it.type == "review_pending" } })
    }

    @Test
    fun aReplyNeedsThePhoneCheckTheServerRequires() {
        val (me, token) = server.createAccount("Ploy", "device-review-phone")
        val (bee, _) = server.createAccount("Bee", "device-review-phone-1")
        review(bee, me, "Letter to answer", active = true)
        // Marks this user as needing a phone check and gives them an identity with a number but no
        // confirmed code.
        synchronized(server) {
            server.content.phoneCheckRequired += me.id
            // The user sent a number to the identity service and did not confirm its code.
            server.content.identities["review-phone"] = StubIdentity("review-phone", "android").apply { userUuid = me.uuid; mobileNumber = "0812345678" }
        }
        get<AccountManager>().login(me.id, token)
        val letters = openLetters()
        // The reply is tapped only once the app has stored that a phone check is required.
        awaitUntil { get<AppPreferences>().phoneNumberCheckRequired }

        click(letters.row("Letter to answer", R.id.buttonReply).findViewById(R.id.buttonReply))
        // The reply shows an alert instead of the create screen; its positive button must start
        // the phone number check.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(PhoneNumberCheckActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }

    @Test
    fun bulkDeletionRejectsTheChosenLetters() {
        val (me, token) = server.createAccount("Fah", "device-review-bulk")
        val (ann, _) = server.createAccount("Ann", "device-review-bulk-1")
        val (bee, _) = server.createAccount("Bee", "device-review-bulk-2")
        review(ann, me, "Old letter one", active = true)
        review(bee, me, "Old letter two", active = true)
        get<AccountManager>().login(me.id, token)
        val letters = openLetters()
        awaitUntil { shownTexts(letters.window.decorView, "Old letter one").isNotEmpty() }

        // The edit menu item opens the deletion screen, where tapping a row's clickableView
        // selects that letter.
        tapMenuItem(letters, R.string.review_deletion_edit)
        val deletion = opened(ReviewDeletionActivity::class.java).get()
        listOf("Old letter one", "Old letter two").forEach {
            tap(deletion.row(it, R.id.clickableView).findViewById(R.id.clickableView))
        }
        val menu = views(deletion.window.decorView).filterIsInstance<Toolbar>().first().menu as MenuBuilder
        // Performs the toolbar's first menu item on the two selected letters; the test then waits
        // until no review about this user is left at the server.
        menu.performItemAction(menu.getItem(0), 0)
        awaitUntil { synchronized(server) { server.social.reviews.none { it.userId == me.id } } }
    }
}
