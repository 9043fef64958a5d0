/*
 * Lets the user write a review of another user, who is passed in as JSON, and then submits it.
 * onCreate reads Args from the intent, finishes at once when no user JSON is given, and wires the
 * send button and the character counter. createUserReview trims and sanitizes the text, checks it
 * for banned words, and calls the repository on the IO scheduler. On success it logs an event and
 * plays a sound, and once the confirmation dialog is answered it returns RESULT_OK with the
 * original intent.
 */
package com.zalvaza.himabu.review.activity

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.imageloader.text.sanitize
import com.jakewharton.rxbinding3.widget.textChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.SoundPlayer
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.getArgs
import com.zalvaza.himabu.util.loadUserAvatar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_review_create.*
import org.koin.android.ext.android.inject

class ReviewCreateActivity : BaseActivity() {
    
    private val dataStore by inject<RealmDataStore>()
    private val userInteractor by inject<AccountRepository>()
    private val effectSoundsManager by inject<SoundPlayer>()
    
    /**
     * Assigned only in the non-empty branch of onCreate, and every later access happens after that
     * branch has run.
     */
    private lateinit var user: User
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_create)
        setUpToolbar(toolbar, R.drawable.ic_close)
        setTitle(R.string.review_write_review)
        
        val args = intent.getArgs<Args>()
        
        // An empty userJson leaves nobody to review, so the activity finishes and returns before
        // any view code reads the still-unset user.
        if (args.userJson.isNotEmpty()) {
            user = JsonParser.fromJson(args.userJson, User::class.java)
            
            text.hint = getString(R.string.review_hint, user.nickname)
            // Prefills the field with text supplied by the caller, which may be empty.
            text.setText(args.reviewText)
        } else {
            finish()
            return
        }
        
        nickname.text = user.nickname
        icon.loadUserAvatar(user)
        sendButton.setOnThrottledClickListener {
            // Taps on blank or whitespace-only input are ignored, with no request and no message.
            val validText = text.text.toString().isNotBlank()
            
            if (validText) {
                createUserReview()
            }
        }
        
        text.textChanges().subscribe({
            // Counts the raw length, including spaces, so a 12-character entry shows "12 / 200".
            count.text = "${it.length} / 200"
        }, { })
    }
    
    private fun createUserReview() {
        // Trimming happens before sanitizing, so the text sent has no leading or trailing
        // whitespace.
        val content = text.text.toString().trim()
        
        val text = content.sanitize()
        
        val ngWord = text.isBanWord(dataStore, getString(R.string.common_text_ban_word))
        
        // When isBanWord returns true, nothing is sent and no progress dialog appears.
        if (ngWord) return
        
        // doOnTerminate dismisses this dialog on both success and error, so it never stays on
        // screen after the request ends.
        progressDialogManager.showMessageRes(R.string.common_loading)
        
        addDisposable(
            userInteractor.createUserReview(user.id, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { progressDialogManager.dismissDialog() }
                .subscribe({
                    analytics.trackEvent("user_letter_sent")
                    
                    effectSoundsManager.play(SoundPlayer.SoundEffect.SendLetter)
                    
                    val title = getString(R.string.review_alert_title)
                    val message = getString(R.string.review_alert_description, user.nickname)
                    val positiveText = getString(R.string.common_ok)
                    
                    RxAlertDialog(this, title, message, positiveText, null).toSingle().subscribe({
                        // The result is set only after the user confirms the dialog, and errors
                        // from the dialog are ignored.
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }, { })
                }, {
                    showErrorDialog(it, ErrorAction.Review)
                })
        )
    }
    
    /**
     * Holds the reviewed user as a JSON string plus the prefill text, which are written and read
     * in the same order: userJson, then reviewText.
     */
    class Args(val userJson: String, val reviewText: String) : Parcelable {
        override fun describeContents(): Int = 0
        
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(userJson)
            dest.writeString(reviewText)
        }
        
        companion object CREATOR : Parcelable.Creator<Args> {
            override fun createFromParcel(parcel: Parcel): Args {
                return Args(parcel.readString(), parcel.readString())
            }
            
            override fun newArray(size: Int): Array<Args?> {
                return arrayOfNulls(size)
            }
        }
    }
}
