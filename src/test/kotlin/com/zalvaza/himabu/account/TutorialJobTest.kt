/*
 * Logs a new account in with the tutorial flag set, launches MainActivity, and checks that the
 * tutorial fragment shows the first page title. It then clicks the Next button in
 * tutorialContainer four times. At the end the fragment must be removed, the container gone and
 * the flag cleared.
 */
package com.zalvaza.himabu.account

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get

/** B7: the first-run tutorial a new account sees over the home screen. */
class TutorialJobTest : AppTest() {

    @Test
    fun newAccountGoesThroughTheTutorialPagesToTheHomeScreen() {
        val (user, token) = server.createAccount("Fah", "this-device")
        get<AccountManager>().login(user.id, token)
        // The flag is set directly so the tutorial shows without going through sign-up.
        get<AppPreferences>().shouldShowTutorial = true

        val activity = launch(MainActivity::class.java)

        val page = activity.fragment("tutorial")!!.requireView()
        assertEquals(activity.getString(R.string.first_tutorial_title_1),
            page.findViewById<TextView>(R.id.textTutorialTitle).text.toString())
        val container = activity.findViewById<FrameLayout>(R.id.tutorialContainer)
        // The Next button is a direct child of the container and is found by its label. single
        // fails if none match or several do.
        val next = (0 until container.childCount).map { container.getChildAt(it) }
            .filterIsInstance<Button>().single { it.text == activity.getString(R.string.common_next) }
        // Four Next clicks must be enough to leave the tutorial.
        repeat(4) { click(next) }

        assertNull(activity.fragment("tutorial"))
        assertEquals(View.GONE, container.visibility)
        assertFalse(get<AppPreferences>().shouldShowTutorial)
    }
}
