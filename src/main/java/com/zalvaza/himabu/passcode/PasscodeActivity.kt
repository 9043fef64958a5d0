/*
 * A four-digit passcode screen that runs one of three flows, chosen by the "mode" intent extra.
 * Mode 1 registers a new code and asks for it twice. Mode 2 checks the current code, then takes a
 * new one twice. Any other value, or no extra, checks the entry against the stored code to unlock.
 * Digit taps append to enteredPasscode and updateDots redraws; at four characters it acts on mode
 * and step, then writes prefs, unlocks PasscodeLockManager and finishes. animateDots and shakeDots
 * empty the entry and raise animating, which makes digit taps ignored while they run.
 */
package com.zalvaza.himabu.passcode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources.button0
import com.zalvaza.himabu.ViewIdResources.button1
import com.zalvaza.himabu.ViewIdResources.button2
import com.zalvaza.himabu.ViewIdResources.button3
import com.zalvaza.himabu.ViewIdResources.button4
import com.zalvaza.himabu.ViewIdResources.button5
import com.zalvaza.himabu.ViewIdResources.button6
import com.zalvaza.himabu.ViewIdResources.button7
import com.zalvaza.himabu.ViewIdResources.button8
import com.zalvaza.himabu.ViewIdResources.button9
import com.zalvaza.himabu.ViewIdResources.buttonDelete
import com.zalvaza.himabu.ViewIdResources.dot1
import com.zalvaza.himabu.ViewIdResources.dot2
import com.zalvaza.himabu.ViewIdResources.dot3
import com.zalvaza.himabu.ViewIdResources.dot4
import com.zalvaza.himabu.ViewIdResources.dotLayout
import com.zalvaza.himabu.ViewIdResources.errorTextView
import com.zalvaza.himabu.ViewIdResources.textView
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import lib.passcode.lock.PasscodeLockManager

class PasscodeActivity : BaseActivity() {

    /**
     * Indicator views filled in onCreate; the view at index i shows the i-th entered character.
     */
    private var dotList: List<ImageView> = emptyList()
    /**
     * Drawables matched to dotList by index, so each dot position has its own image.
     */
    private var dotImageResourceList: List<Int> = emptyList()
    /**
     * Digits typed so far, from 0 to 4 characters; both animations reset it to "".
     */
    private var enteredPasscode: String = ""
    /**
     * True while a dot animation runs; the digit handlers check it, the delete handler does not.
     */
    private var animating: Boolean = false

    /**
     * Position within the current flow: mode 1 uses 0 and 1, mode 2 uses 0 to 2, and a mismatch
     * sets it back to 0.
     */
    private var step = 0
    /**
     * In mode 2 at step 0 this holds the stored code to check against; otherwise it holds the
     * first entry of a new code awaiting confirmation.
     */
    private var savedPasscode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)

        dotList = listOf(
            findViewById(dot1),
            findViewById(dot2),
            findViewById(dot3),
            findViewById(dot4)
        )
        dotImageResourceList = listOf(
            R.drawable.img_passcode_input_dot_1,
            R.drawable.img_passcode_input_dot_2,
            R.drawable.img_passcode_input_dot_3,
            R.drawable.img_passcode_input_dot_4
        )

        //現在のパスコード変更モードの場合、タイトルが変更。現在のパスコードを保持
        if (intent.hasExtra("mode")) {
            // Only mode 2 needs setup here; mode 1 starts with the default title and a null
            // savedPasscode, which step 0 fills.
            val mode = intent.getIntExtra("mode", 0)
            when (mode) {
                2 -> {
                    findViewById<TextView>(textView).setText(R.string.passcode_enter_old)
                    savedPasscode = prefs.passcode
                }
            }
        }


        //テンキーの処理
        listOf(button0, button1, button2, button3, button4, button5, button6, button7, button8, button9).forEach { id ->
            val button = findViewById<TextView>(id)
            // setOnClickAction is the imported alias of onThrottledClick.
            button.setOnClickAction {
                if (!animating) {
                    if (enteredPasscode.length < 4) {
                        // The digit appended is the button's own label text, and a fifth tap is
                        // ignored by the length check.
                        enteredPasscode += button.text
                        updateDots()
                    }
                }
            }
        }

        findViewById<ImageView>(buttonDelete).setOnClickAction {
            if (enteredPasscode.isNotEmpty()) {
                // Drops the last character, e.g. "123" becomes "12"; an empty entry is left alone
                // by the check above.
                enteredPasscode = enteredPasscode.take(enteredPasscode.length - 1)
                updateDots()
            }
        }
    }

    /**
     * Clears all four dots, then sets the image for each entered position, so "12" fills the first
     * two. Each edit calls it, and so does the end of either animation, when the entry is already
     * empty.
     */
    private fun updateDots() {
        dotList.forEach {
            it.setImageDrawable(null)
        }
        // The index stays within dotList because the entry never exceeds four characters.
        enteredPasscode.forEachIndexed { index, _ ->
            dotList[index].setImageResource(dotImageResourceList[index])
        }
        if (enteredPasscode.length == 4) {
            // A missing "mode" extra falls through to 0, which takes the else branch and checks
            // the entry against prefs.passcode.
            when (if (intent.hasExtra("mode")) intent.getIntExtra("mode", 0) else 0) {
                // At step 0 the first entry is kept; animateDots(true) slides the dots out and
                // empties the entry when it ends, ready for the repeat.
                1 -> { //パスコード登録フロー->完了後にPasscodeActivityを消去
                    when (step) {
                        0 -> {
                            //２回入力確認
                            //再度入力を促す
                            step = 1
                            savedPasscode = enteredPasscode
                            findViewById<TextView>(textView).setText(R.string.passcode_enter_re)
                            animateDots(true)
                        }
                        1 -> {
                            // On a match the code is saved with passcodeEnabled set, this activity
                            // is registered as the lock screen before the lock is enabled, then
                            // the lock is released and the screen closes.
                            if (enteredPasscode == savedPasscode) {
                                //パスコード登録処理
                                //パスコード設定確認
                                prefs.run {
                                    passcodeEnabled = true
                                    passcode = savedPasscode!!
                                }
                                val lockManager = PasscodeLockManager.getInstance(application)
                                lockManager.setLockActivity(PasscodeActivity::class.java)
                                lockManager.enable()
                                PasscodeLockManager.getInstance(application).unlock()
                                finish()
                            } else {
                                //もう一度最初からやり直し
                                step = 0
                                // The dots slide the other way to mark the restart, and the next
                                // first entry overwrites the cleared savedPasscode.
                                animateDots(false)
                                savedPasscode = ""
                                findViewById<TextView>(textView).setText(R.string.passcode_enter)
                                findViewById<TextView>(errorTextView).setText(R.string.passcode_error_not_match)
                            }
                        }
                    }
                }
                2 -> {  //変更フロー->完了後に１つ前の画面に戻してPasscodeActivityを消去
                    when (step) {
                        0 -> {
                            // savedPasscode here is the stored code loaded in onCreate.
                            if (enteredPasscode == savedPasscode) {
                                //現在のパスコードを正しく入力->新しいパスコードの設定を促す
                                //２回入力確認
                                step = 1
                                findViewById<TextView>(textView).setText(R.string.passcode_enter_new)
                                animateDots(true)
                            } else {
                                //現在のパスコードが違う
                                shakeDots()
                                findViewById<TextView>(errorTextView).setText(R.string.passcode_error_invalid)
                            }
                        }
                        1 -> {
                            //再度入力を促す
                            step = 2
                            // From here savedPasscode holds the new code, no longer the old one,
                            // until step 2 confirms or rejects it.
                            savedPasscode = enteredPasscode
                            findViewById<TextView>(textView).setText(R.string.passcode_enter_re)
                            animateDots(true)
                        }
                        2 -> {
                            if (enteredPasscode == savedPasscode) {
                                //パスコード変更処理
                                //パスコード設定確認
                                prefs.run {
                                    // Only the code changes; passcodeEnabled keeps its current
                                    // value.
                                    passcode = savedPasscode!!
                                }
                                //１つ前の画面に戻りつつPasscodeActivityを閉じる
                                PasscodeLockManager.getInstance(application).unlock()
                                finish()
                            } else {
                                //もう一度最初からやり直し
                                step = 0
                                animateDots(false)
                                // Step 0 compares against savedPasscode, so it is reloaded from
                                // prefs.passcode.
                                savedPasscode = prefs.passcode
                                findViewById<TextView>(textView).setText(R.string.passcode_enter_old)
                                findViewById<TextView>(errorTextView).setText(R.string.passcode_error_not_match)
                            }
                        }
                    }

                }
                else -> {
                    //キャンセルフロー->完了後に下の画面に戻る
                    if (enteredPasscode == prefs.passcode) {
                        // Any mode other than 1 or 2 reaches this branch, which only unlocks and
                        // closes on a match.
                        PasscodeLockManager.getInstance(application).unlock()
                        finish()
                    } else {
                        shakeDots()
                        findViewById<TextView>(errorTextView).setText(R.string.passcode_error_invalid)
                    }
                }
            }
        }
    }

    //ドットを画面外へ移動させ、反対側から元の位置へ戻す
    private fun animateDots(isAnimateOut: Boolean) {

        // A translation that puts the layout past the right edge. With a parent 1080 wide and a
        // layout 400 wide at x 340, hiddenX is 1480 and orgX is -740, which moves the left edge to
        // -400, just off the left side.
        val hiddenX = (findViewById<LinearLayout>(dotLayout).parent as View).width.toFloat() + findViewById<LinearLayout>(dotLayout).width

        val orgX = -findViewById<LinearLayout>(dotLayout).x - findViewById<LinearLayout>(dotLayout).width

        // isAnimateOut slides left, jumps to the right side, and slides back to 0; false does the
        // reverse.
        val animateToX = if (isAnimateOut) orgX else hiddenX
        val originX = if (isAnimateOut) hiddenX else orgX

        // animate() gives the view's own property animator, and its listener stays attached to
        // later animations.
        findViewById<LinearLayout>(dotLayout)
            .animate()
            .translationX(animateToX)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    animating = true
                }
                override fun onAnimationCancel(animation: Animator?) {
                    animating = false
                }
                // animating drops here, so input is accepted again while the dots slide back in.
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    enteredPasscode = ""
                    updateDots()
                    //コールバックを抜き抜いて位置を戻す（リセット）
                    findViewById<LinearLayout>(dotLayout).animate().setListener(null)
                    findViewById<LinearLayout>(dotLayout).translationX = originX
                    findViewById<LinearLayout>(dotLayout).animate().translationX(0F)
                }
            })
    }

    private fun shakeDots() {
        enteredPasscode = ""
        // Keyframes in pixels with shrinking swings that finish at 0, spread over 600 ms.
        ObjectAnimator
            .ofFloat(findViewById<LinearLayout>(dotLayout),
                "translationX",
                //横に揺らしながら徐々に元の位置に戻る
                0F, 25F, -25F, 25F, -25F, 15F, -15F, 6F, -6F, 0F)
            .setDuration(600)
            .run {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    // Ending or cancelling both clear the flag and redraw, so the emptied entry
                    // shows as blank dots.
                    override fun onAnimationEnd(animation: Animator?) {
                        animating = false
                        updateDots()
                    }
                    override fun onAnimationCancel(animation: Animator?) {
                        animating = false
                        updateDots()
                    }
                    override fun onAnimationStart(animation: Animator?) {
                        animating = true
                    }
                })
                start()
            }
    }
}
