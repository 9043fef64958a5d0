/*
 * Covers the ID card check against the stub server. It submits a card photo and birth date through
 * the submit screen, has the server reject an empty image, finds a check the server already
 * passed, and follows the guide's help links. logIn creates a fresh account and clears the
 * device's identity record. statusFrom enters through IdCardCheckManager as the app does and
 * builds the status screen from the intent it starts. Results are read from the server's
 * verification records, and from the status screen's texts after the user is refreshed.
 */
package com.zalvaza.himabu.idcardcheck

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.idcard.check.CardType
import app.idcard.check.IdCardCheckClient
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.AccountRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubserver.StubIdCheckRequest
import stubserver.StubUser
import java.io.File
import java.text.DateFormat
import java.util.GregorianCalendar

/** J1: the ID card check, from the card photo to the status the identity service decides. */
class IdCardCheckJobTest : AppTest() {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun logIn(nickname: String): StubUser {
        val (user, token) = server.createAccount(nickname, "id-device-$nickname")
        get<AccountManager>().login(user.id, token)
        // Every test runs on one device: its identity record starts empty for each new account.
        synchronized(server) { server.content.identities.remove(get<IdCardCheckClient>().auuidSource.blockingGet()) }
        // The user is refreshed after the identity record is cleared, so the app starts from the
        // server's current state.
        get<AccountRepository>().refreshUser().blockingGet()
        return user
    }

    /** The status screen IdCardCheckManager opens from [host], as every entry to the check does. */
    private fun statusFrom(host: Activity): IdCardCheckStatusActivity {
        get<IdCardCheckManager>().checkIdCard(host)
        // The start can follow an asynchronous step, so the test waits for an intent; Robolectric
        // records it without launching, so the screen is built from it by hand.
        awaitUntil { shadowOf(host).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(IdCardCheckStatusActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * Reads a view's text as a String, so assertEquals compares contents rather than CharSequence
     * types.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Writes a 40×30 JPEG at quality 90 to the cache dir and returns the file: a real, non-empty
     * photo, unlike the empty file the rejection test sends.
     */
    private fun cardPhoto() = File(app.cacheDir, "card.jpg").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun cardPhotoAndBirthDatePassAtTheNextRefreshAndTheSuccessScreenShowsTheBirthDate() {
        val user = logIn("Ice")
        val guide = launch(IdCardCheckGuideActivity::class.java)
        val submit = Robolectric.buildActivity(IdCardCheckSubmitActivity::class.java,
            IdCardCheckSubmitActivity.newIntent(guide, cardPhoto().path, false)).setup().get()
        idle()

        // The options menu is built onto a RoboMenu and the item titled with the Next string is
        // clicked, as Robolectric gives no action bar to tap.
        val menu = RoboMenu(submit).also { submit.onCreateOptionsMenu(it) }
        (0 until menu.size()).map { menu.getItem(it) as RoboMenuItem }.first { it.title == submit.getString(R.string.common_next) }.click()
        awaitUntil { submit.findViewById<View>(R.id.textListItem).visibility == View.VISIBLE }
        tapAfterThrottle(submit.findViewById(R.id.textListItem))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        tapAfterThrottle(submit.findViewById(R.id.buttonApply))
        // The date is typed as year, month and day; after the refresh the server must hold it as
        // 2005-03-14.
        submit.findViewById<EditText>(R.id.editYear).setText("2005")
        submit.findViewById<EditText>(R.id.editMonth).setText("03")
        submit.findViewById<EditText>(R.id.editDay).setText("14")
        tapAfterThrottle(submit.findViewById(R.id.buttonApply))
        tapAfterThrottle(submit.findViewById(R.id.buttonApply))
        // Waits for both the alert and the server's verification for this user, so accepting the
        // alert cannot race the submission.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && server.verification.idVerifications.any { it.userUuid == user.uuid } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The submit screen must hand RESULT_OK back to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(submit).resultCode)
        assertEquals(CardType.StudentCard.key, server.verification.idVerifications.single { it.userUuid == user.uuid }.cardType)

        // Before any refresh the status screen shows the checking title, because the server holds
        // the submission but has not decided it.
        assertEquals(submit.getString(R.string.id_card_check_status_checking_title), statusFrom(guide).text(R.id.textStatusTitle))

        // This refresh is where the server's decision reaches the app.
        get<AccountRepository>().refreshUser().blockingGet()

        assertEquals("2005-03-14", user.birthDate)
        // GregorianCalendar months start at 0, so 2 is March; the expected text uses the long date
        // format of the device's locale.
        val birthDate = DateFormat.getDateInstance(DateFormat.LONG).format(GregorianCalendar(2005, 2, 14).time)
        assertEquals(submit.getString(R.string.id_card_check_status_birthdate, birthDate), statusFrom(guide).text(R.id.textStatusMessageTitle))
    }

    @Test
    fun aSubmissionWithoutACardImageIsRejectedAtTheNextRefresh() {
        val user = logIn("Bow")
        // The client is called directly with a zero-byte file, skipping the submit screen; month 5
        // is June, so the birth date sent is 1 June 2003.
        get<IdCardCheckClient>().submitIdCard(CardType.Passport, GregorianCalendar(2003, 5, 1).time,
            File(app.cacheDir, "empty.jpg").apply { writeBytes(ByteArray(0)) }, user.uuid).blockingGet()

        get<AccountRepository>().refreshUser().blockingGet()

        // A rejected check leaves the user with no birth date.
        assertNull(user.birthDate)
        val status = statusFrom(launch(IdCardCheckGuideActivity::class.java))
        assertEquals(status.getString(R.string.id_card_check_status_failed_title), status.text(R.id.textStatusTitle))
        // The failed status shows the action button.
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.buttonAction).visibility)
    }

    @Test
    fun aCheckTheServerAlreadyPassedRefreshesTheUserBeforeTheSuccessScreen() {
        val user = logIn("Tan")
        // Before the status screen asks, the server already reports a passed check and holds the
        // birth date.
        synchronized(server) {
            user.birthDate = "2004-07-01"
            server.content.idCheckRequests[user.id] = StubIdCheckRequest("already_success", false, "")
        }

        val status = statusFrom(launch(IdCardCheckGuideActivity::class.java))

        val birthDate = DateFormat.getDateInstance(DateFormat.LONG).format(GregorianCalendar(2004, 6, 1).time)
        // No refresh is called here, so the birth date shown must come from the refresh the status
        // flow makes itself; month 6 is July.
        assertEquals(status.getString(R.string.id_card_check_status_birthdate, birthDate), status.text(R.id.textStatusMessageTitle))
    }

    @Test
    fun guideLinksOpenTheHelpForNoIdAndForNoBirthDate() {
        logIn("Nan")
        val guide = launch(IdCardCheckGuideActivity::class.java)

        tapAfterThrottle(guide.findViewById(R.id.textNoId))
        val noId = Robolectric.buildActivity(IdCardCheckSupportActivity::class.java, shadowOf(guide).nextStartedActivity).setup().get()
        // Both links start the same support activity: the no-ID page shows the steps, and the
        // no-birth-date page hides them and offers the verify button.
        assertEquals(View.VISIBLE, noId.findViewById<View>(R.id.textNoIdSteps).visibility)

        tapAfterThrottle(guide.findViewById(R.id.textNoBirthdate))
        val noBirthDate = Robolectric.buildActivity(IdCardCheckSupportActivity::class.java, shadowOf(guide).nextStartedActivity).setup().get()
        assertEquals(View.GONE, noBirthDate.findViewById<View>(R.id.textNoIdSteps).visibility)
        assertEquals(noBirthDate.getString(R.string.id_card_check_verify), noBirthDate.text(R.id.buttonApply))
    }
}
