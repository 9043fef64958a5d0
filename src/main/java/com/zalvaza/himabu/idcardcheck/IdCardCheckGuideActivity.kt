/*
 * Shows a three-step guide for the ID card check and starts the capture that feeds
 * `IdCardCheckSubmitActivity`. `onCreate` fills in the step and point rows and wires the links and
 * the apply button. The apply button, or an OK result from the no-birthdate support screen, calls
 * `chooseIdCardImage`, which asks for media permissions and then opens the camera through
 * `ImagePicker`. The first captured path is sent to the submit screen along with `noBirthdate`,
 * and an OK result from that screen closes this one with `RESULT_OK`.
 */
package com.zalvaza.himabu.idcardcheck

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import intl.base.android.base.helper.DigitLocalizer
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject

class IdCardCheckGuideActivity : BaseActivity() {

    /**
     * Set to false by the apply button and to true by an OK result from the no-birthdate support
     * screen. It is read only when an image arrives, and it is kept in the saved state so a
     * rebuilt activity still sends the right flag.
     */
    private var noBirthdate: Boolean = false
    private val device: DeviceInfo by inject()
    private val fileStore: FileManager by inject()

    /**
     * Stays null until permission is first granted. A new picker replaces it on each granted
     * request, and it is kept so `onActivityResult` can hand results back to it.
     */
    private var mediaChooser: ImagePicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_check_guide)
        setUpToolbar(findViewById<Toolbar>(ViewIdResources.toolbar), tintColorResId = R.color.ic_blue)
        setTitle("")
        // With no saved state, as on a first launch, the flag starts as false.
        noBirthdate = savedInstanceState?.getBoolean(KEY_NO_BIRTHDATE) ?: false

        for (index in listOf<View>(
            findViewById(ViewIdResources.viewStep1),
            findViewById(ViewIdResources.viewStep2),
            findViewById(ViewIdResources.viewStep3)
        )
            .withIndex()) {

            // Step numbers are written with the digits of the current UI language
            val language = resources.configuration.locale.language
            // The 1-based position is turned into a string and each character is localized on its
            // own, so step index 2 becomes "3" before its digit is mapped to the current language.
            val stepNumber = index.index.plus(1).toString()
                .map { DigitLocalizer.localize(it, language) }
                .joinToString("")
            index.value.findViewById<TextView>(ViewIdResources.textStep).text =
                getString(R.string.id_card_check_guide_step, stepNumber)
        }

        findViewById<View>(ViewIdResources.viewStep1).findViewById<TextView>(ViewIdResources.textStepTitle).text =
            getString(R.string.id_card_check_guide_step1_title)
        findViewById<View>(ViewIdResources.viewStep2).findViewById<TextView>(ViewIdResources.textStepTitle).text =
            getString(R.string.id_card_check_guide_step2_title)
        findViewById<View>(ViewIdResources.viewStep3).findViewById<TextView>(ViewIdResources.textStepTitle).text =
            getString(R.string.id_card_check_guide_step3_title)

        // Step 1 has no subtitle. Steps 2 and 3 each get an info text and the same drawable below
        // it.
        findViewById<View>(ViewIdResources.viewStep1).findViewById<TextView>(ViewIdResources.textStepSubtitle)
            .visibility = View.GONE
        findViewById<View>(ViewIdResources.viewStep2).findViewById<TextView>(ViewIdResources.textStepSubtitle).text =
            getString(R.string.id_card_check_guide_step2_info)
        findViewById<View>(ViewIdResources.viewStep3).findViewById<TextView>(ViewIdResources.textStepSubtitle).text =
            getString(R.string.id_card_check_guide_step3_info1)
        findViewById<View>(ViewIdResources.viewStep2).findViewById<TextView>(ViewIdResources.textStepSubtitle)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 2131231466)
        findViewById<View>(ViewIdResources.viewStep3).findViewById<TextView>(ViewIdResources.textStepSubtitle)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 2131231466)

        for (index in listOf<View>(
            findViewById(ViewIdResources.viewPoint1),
            findViewById(ViewIdResources.viewPoint2),
            findViewById(ViewIdResources.viewPoint3)

        )
            .withIndex()) {

            // Point numbers are written as plain `toString` digits and are not passed through
            // `DigitLocalizer`, unlike the step numbers.
            index.value.findViewById<TextView>(ViewIdResources.textPoint).text =
                (index.index.plus(1)).toString()
        }

        findViewById<View>(ViewIdResources.viewPoint1).findViewById<TextView>(ViewIdResources.textPointTitle).text =
            getString(R.string.id_card_check_guide_step2_point1)
        findViewById<View>(ViewIdResources.viewPoint2).findViewById<TextView>(ViewIdResources.textPointTitle).text =
            getString(R.string.id_card_check_guide_step2_point2)
        findViewById<View>(ViewIdResources.viewPoint3).findViewById<TextView>(ViewIdResources.textPointTitle).text =
            getString(R.string.id_card_check_guide_step2_point3)

        findViewById<TextView>(ViewIdResources.textNoId).run {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // This link opens the ID card check with no request code, so nothing comes back to
            // this screen from it.
            setOnClickAction(navigator::openIdCardCheck)
        }

        findViewById<TextView>(ViewIdResources.textNoBirthdate).run {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickAction {
                // An OK result from this screen comes back to `onActivityResult` under the
                // `ID_CARD_CHECK_SUPPORT_NO_BIRTHDATE` branch.
                navigator.openIdCardCheckForResult(RequestCode.ID_CARD_CHECK_SUPPORT_NO_BIRTHDATE)
            }
        }

        findViewById<TextView>(ViewIdResources.textPrivacyPolicy).run {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickAction(navigator::openPrivacyPolicy)
        }

        findViewById<TextView>(ViewIdResources.buttonApply).setOnThrottledClickListener {
            // The flag is reset here so a value from an earlier support flow is not carried into a
            // normal submission.
            noBirthdate = false
            chooseIdCardImage()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_NO_BIRTHDATE, noBirthdate)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches the picker first, whatever its result code, so camera results can
        // come back through `onMediaFilePathsGot`.
        mediaChooser?.onActivityResult(requestCode, resultCode, data)
        // Results other than OK are ignored here, for example when the user backs out of the
        // submit screen.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                RequestCode.ID_CARD_CHECK_SUBMIT.code -> {
                    // A successful submission is passed up to whoever started this guide.
                    setResult(RESULT_OK)
                    finish()
                }
                RequestCode.ID_CARD_CHECK_SUPPORT_NO_BIRTHDATE.code -> {
                    // The support screen confirmed the case, so the flag is set and capture starts
                    // at once.
                    noBirthdate = true
                    chooseIdCardImage()
                }
            }
        }
    }

    /**
     * If permission is denied, it returns without creating a picker, and the screen stays as it
     * was.
     */
    private fun chooseIdCardImage() =
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) { success ->
            if (!success) {
                return@requestPermissions
            }

            // The picker's callback is `onMediaFilePathsGot`, which reads `noBirthdate` only when
            // the image arrives. A later change to the flag therefore still takes effect.
            mediaChooser = ImagePicker(this, device, fileStore, ::onMediaFilePathsGot).apply {
                    launchCamera(1f, 1f, false)
                }

        }

    /**
     * Only the first image path is used. An empty result starts nothing, and the user stays on the
     * guide.
     */
    private fun onMediaFilePathsGot(mediaFilePaths: ImagePicker.PickResult) {
        mediaFilePaths.imagePaths.firstOrNull()?.let { imagePath ->
            startActivityForResult(
                IdCardCheckSubmitActivity.newIntent(this, imagePath, noBirthdate),
                RequestCode.ID_CARD_CHECK_SUBMIT.code
            )
        }
    }

    companion object {
        private const val KEY_NO_BIRTHDATE: String = "no_birthdate"
    }

}
