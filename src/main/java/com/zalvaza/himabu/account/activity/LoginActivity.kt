/*
 * Runs the entry login screen: it plays a looping background video, preloads users linked to this
 * device's Android ID, and offers sign-up, login and language buttons. The users request runs on
 * an IO thread and stores at most nine users on the main thread; they are handed to LoginDialog
 * when the login text is tapped. SNS login callbacks from SnsLoginActivity set
 * prefs.hasLoginBefore and start MainActivity. Activity results are forwarded to the sign-up
 * dialog, which is found by its tag.
 */
package com.zalvaza.himabu.account.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.VideoView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.account.dialog.LoginDialog
import com.zalvaza.himabu.account.dialog.SignUpDialog
import com.zalvaza.himabu.api.response.GetUsersResponse
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject

class LoginActivity : SnsLoginActivity() {

    companion object {}

    override fun onLineLoggedIn() {
        onSnsLoggedIn()
    }

    override fun onTwitterLoggedIn() {
        onSnsLoggedIn()
    }

    /**
     * The flag is set before MainActivity starts, and this activity is not finished here.
     */
    private fun onSnsLoggedIn() {
        prefs.hasLoginBefore = true
        MainActivity.start(this)
    }

    /**
     * The body is empty and super is not called, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    private val device: DeviceInfo by inject()
    /**
     * This stays empty until the users request succeeds, so a login tap before then, or after a
     * failed request, passes an empty list.
     */
    private var users = listOf<User>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The lookup uses the same "sign_up_dialog" tag used when the dialog is shown; if that
        // dialog is not present, the result is dropped.
        val dialog = supportFragmentManager.findFragmentByTag("sign_up_dialog")
        dialog?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Errors go to IgnoreErrorConsumer, so a failed request leaves users unchanged.
        addDisposable(api.getUsersFromUuid(device.androidId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<GetUsersResponse> {
                // take(9) keeps at most the first nine users; a response with three users keeps
                // all three.
                users = it.users.take(9)
            }, IgnoreErrorConsumer))
        (findViewById<TextView>(R.id.textSignUp))
            .setOnThrottledClickListener {
                SignUpDialog.newInstance().show(supportFragmentManager, "sign_up_dialog")
            }
        (findViewById<TextView>(R.id.textLogin))
            .setOnThrottledClickListener {
                LoginDialog.newInstance(
                    users
                ).show(
                    supportFragmentManager,
                    "login_dialog"
                )
            }
        (findViewById<TextView>(R.id.textLanguage))
            .setOnClickAction(navigator::openLanguageSettings)

        findViewById<VideoView>(R.id.videoView).apply {
            // The view starts invisible so nothing shows until the delayed reveal 200 ms later.
            alpha = 0f
            val fileUri = "android.resource://" + context.packageName + "/" + R.raw.login
            setVideoPath(fileUri)
            // Looping is set only once the player is prepared, and then playback starts.
            setOnPreparedListener {
                it.isLooping = true
                start()
            }
            // Reveal the video after a short delay
            postDelayed({
                alpha = 1f
            }, 200)
        }
    }

    /**
     * This swallows every error from the users request, with no message or retry.
     */
    private object IgnoreErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable?) {

        }
    }
}
