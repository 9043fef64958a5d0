/*
 * Runs a step-by-step identity card check screen: the presenter's navigator gives the current
 * step, and updateViews shows or hides each group of views and fills in the text for that step. On
 * the photo step the user draws strokes over the card photo. The Next menu item merges those
 * strokes into a JPEG on an IO thread, stores it in photoFile and calls presenter.reset(). The
 * apply button calls presenter.reset() on most steps; on the Confirm step it submits the photo,
 * dates, card type and school type through the presenter. Typing, drawing and list choices all
 * lead back to updateViews, which rebuilds birthDate or issueDate from the edit fields, so each
 * holds what the fields showed the last time its step was displayed.
 */
package com.zalvaza.himabu.idcardcheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.text.bold
import androidx.core.text.color
import androidx.core.text.inSpans
import androidx.core.view.isVisible
import com.jakewharton.rxbinding2.view.touches
import com.jakewharton.rxbinding2.widget.textChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.format.nameStringId
import com.zalvaza.himabu.util.addMenuItem as addItem
import com.zalvaza.himabu.util.getArgs as args
import com.zalvaza.himabu.util.putArgs as args
import com.zalvaza.himabu.util.loadImageFromUrl
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColorCompat
import jp.bralevio.android.utils.view.hideKeyboard
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import jp.bralevio.android.utils.view.setRightIcon
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.activity_id_card_check_submit.*
import app.imageloader.drawable.RoundedBackgroundDrawable
import app.qr.util.BirthDateValidator
import app.qr.util.LogConfig as Logger
import app.qr.util.TimeUtils
import app.idcard.check.CardType
import app.idcard.check.IdCardCheckClient
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Calendar
import java.util.GregorianCalendar

class IdCardCheckSubmitActivity : BaseActivity(), IdCardCheckSubmitContract.View {

    /**
     * Launch parameters carried in the Intent by newIntent. imageFilePath is the photo that is
     * shown and later decoded; noBirthDate changes which points are listed on the photo and
     * Confirm steps.
     */
    @Parcelize
    data class Args(
        val imageFilePath: String,
        val noBirthDate: Boolean
    ) : Parcelable

    /**
     * Read lazily from the launching Intent. The !! throws if the activity has no intent.
     */
    private val args: Args by lazyNone { intent!!.args<Args>() }

    private val fileStore: FileManager by inject()
    private val userIdentityChecker: IdCardCheckClient by inject()
    /**
     * Built on first use with this view, prefs, the card check client, three more Koin
     * dependencies resolved by type, and the noBirthDate flag.
     */
    private val presenter: IdCardCheckPresenter by lazyNone {
        IdCardCheckPresenter(
            this,
            prefs,
            userIdentityChecker,
            get(),
            get(),
            get(),
            args.noBirthDate
        )
    }

    /**
     * Looked up again with findViewById on every access rather than cached.
     */
    private val drawView get() = findViewById<DrawView>(R.id.drawView)
    /**
     * Stays null until onCreateOptionsMenu runs, so updateViews sets its visibility through a safe
     * call.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * Set before a step change so that the next resetDateInputs refills the date fields;
     * resetDateInputs clears it.
     */
    private var pendingInterceptBack = false
    /**
     * The merged photo-plus-strokes JPEG. It is null until generateCombinedImage succeeds, and
     * submit receives it as it is.
     */
    private var photoFile: File? = null
    private var cardType: CardType? = null
    private var schoolType: SchoolType? = null
    /**
     * Both validators start empty and are replaced on each updateViews call while their date step
     * is shown.
     */
    private var birthDate = BirthDateValidator("", "", "")
    private var issueDate = BirthDateValidator("", "", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_check_submit)

        // On Confirm this sends the submission; on any other step it flags the date fields for
        // refilling and asks the presenter to reset.
        buttonApply.setOnThrottledClickListener {
            hideKeyboard()
            if (presenter.navigator == IdCardCheckStep.Confirm) {
                submitIdCardCheck()
            } else {
                pendingInterceptBack = true
                presenter.reset()
            }
        }
        textListItem.setRightIcon(R.drawable.ic_arrow_drop_down, R.color.ic_1)
        textListItem.background = RoundedBackgroundDrawable(
            textListItem.resources,
            R.color.surface,
            R.color.button_border_grey,
            strokeWidth = 1f,
            cornerRadius = 6f
        )
        // Opens the school type or card type chooser, depending on the current step.
        textListItem.setOnClickAction(::onShowListPopup)

        setupDrawView()

        // 日付入力
        addDisposable(
            Observable.merge(
                editYear.textChanges().skipInitialValue(),
                editMonth.textChanges().skipInitialValue(),
                editDay.textChanges().skipInitialValue()
            )
                .subscribe({ updateViews() }, {})
        )
        // Draws the first step right away, because skipInitialValue keeps the text streams from
        // emitting the fields' starting text.
        updateViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The Next item is visible only on the CardPhoto step and starts building the combined
        // image.
        nextMenuItem = menu.addItem(
            getString(R.string.common_next),
            MenuItem.SHOW_AS_ACTION_ALWAYS,
            ::generateCombinedImage
        )
        // Runs updateViews again now that nextMenuItem exists, so its visibility matches the
        // current step.
        updateViews()
        return true
    }

    override fun onBackPressed() {
        if (!interceptBack()) {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        if (!interceptBack()) {
            return super.onSupportNavigateUp()
        } else {
            // Returning false tells the framework the up navigation was not performed, because the
            // presenter took it as a step change.
            return false
        }
    }

    /**
     * Returns true when the presenter reports isCheckable(), which makes back and up stay on this
     * screen. The flag is set either way, so the next updateViews reloads the date fields.
     */
    private fun interceptBack(): Boolean {
        pendingInterceptBack = true
        return presenter.isCheckable()
    }

    // Refills the date fields from the current step's saved values after a step change
    private fun resetDateInputs() {
        // Each setText below fires the text-change subscription, which calls updateViews again.
        // Clearing the flag first makes those nested calls return here at once.
        if (!pendingInterceptBack) return
        pendingInterceptBack = false

        // Holding the validator in a local keeps the nested updateViews calls, which replace
        // birthDate or issueDate after each setText, from changing the month and day still to be
        // written. Steps without a date get blank fields.
        val validator = when (presenter.navigator) {
            IdCardCheckStep.BirthDate -> birthDate
            IdCardCheckStep.CardIssueDate -> issueDate
            else -> BirthDateValidator("", "", "")
        }

        hideKeyboard()
        editYear.clearFocus()
        editMonth.clearFocus()
        editDay.clearFocus()
        editYear.setText(validator.getYear())
        editMonth.setText(validator.getMonth())
        editDay.setText(validator.getDay())
    }

    override fun updateViews() {
        resetDateInputs()
        val step = presenter.navigator
        // For example, on BirthDate only the three date views, textEnter and textDateInfo are
        // shown, and the photo, list item and drawing views are hidden.
        val showPhotoInfo = step in listOf(
            IdCardCheckStep.CardPhoto,
            IdCardCheckStep.Confirm
        )
        val showListItem = step in listOf(
            IdCardCheckStep.SchoolType,
            IdCardCheckStep.CardType
        )
        val showDate = step in listOf(
            IdCardCheckStep.BirthDate,
            IdCardCheckStep.CardIssueDate
        )

        nextMenuItem?.isVisible = step == IdCardCheckStep.CardPhoto

        viewDateYear.isVisible = showDate
        viewDateMonth.isVisible = showDate
        viewDateDay.isVisible = showDate
        textEnter.isVisible = showDate || showListItem
        textDateInfo.isVisible = showDate
        textPhotoInfo.isVisible = showPhotoInfo
        textListItem.isVisible = showListItem
        drawView.isVisible = step == IdCardCheckStep.CardPhoto
        imagePhoto.isVisible = showPhotoInfo
        // The undo icon appears only on the photo step, and only once at least one stroke exists.
        imageUndo.isVisible = step == IdCardCheckStep.CardPhoto && drawView.hasStrokes()

        when (step) {
            IdCardCheckStep.CardPhoto -> updatePhotoUi()
            IdCardCheckStep.CardIssueDate -> updateIssueDateUi()
            IdCardCheckStep.SchoolType -> updateSchoolTypeUi()
            IdCardCheckStep.CardType -> updateCardTypeUi()
            IdCardCheckStep.BirthDate -> updateBirthDateUi()
            IdCardCheckStep.Confirm -> updateConfirmUi()
            else -> {
            }
        }

        // 確認ボタン
        updateApplyButton()

        setTitle(step.titleResId)
    }

    private fun setupDrawView() {
        drawView.setStrokeStyle(8f, getColorCompat(R.color.primary))
        // touches { true } consumes every touch, so doOnNext passes each event to the view for
        // drawing. Only ACTION_UP refreshes the views, which updates the undo icon after each
        // finished stroke.
        addDisposable(
            drawView
                .touches { true }
                // The binding consumes the touches, so they are passed on to the view itself
                .doOnNext { drawView.onTouchEvent(it) }
                .filter { it.action == MotionEvent.ACTION_UP }
                .subscribe({ updateViews() }, {})
        )
        imageUndo.setOnClickAction {
            drawView.undo()
            updateViews()
        }
    }

    // Step.Confirm
    private fun updateConfirmUi() {
        // Each date becomes the long locale format plus the TimeUtils string, or an empty string
        // when that is null. The whole value is null when no valid calendar was entered.
        val birth = birthDate.getCalendar()?.let {
            getString(
                R.string.id_card_check_photo_point_date_value,
                DateFormat.getDateInstance(DateFormat.LONG).format(it.time),
                with(TimeUtils) { it.toJapaneseString() }.orEmpty()
            )
        }
        val issue = issueDate.getCalendar()?.let {
            getString(
                R.string.id_card_check_photo_point_date_value,
                DateFormat.getDateInstance(DateFormat.LONG).format(it.time),
                with(TimeUtils) { it.toJapaneseString() }.orEmpty()
            )
        }
        val card = getString(R.string.id_card_check_confirm_message)
        val cardTypeText = cardType?.let { getString(it.labelResId) }.orEmpty()
        val schoolTypeText = schoolType?.let { getString(it.nameStringId) }.orEmpty()

        // With noBirthDate the points are issue date, birth date and school type; otherwise they
        // are card type, birth date and an authority title with no value, which appendPoint prints
        // without a colon.
        val (title1, text1) = if (args.noBirthDate) {
            R.string.id_card_check_photo_point_issue_date to issue
        } else {
            R.string.id_card_check_photo_point_card_type to cardTypeText
        }

        val (title2, text2) = R.string.id_card_check_photo_point_birthdate to birth

        val (title3, text3) = if (args.noBirthDate) {
            R.string.id_card_check_photo_point_school_type to schoolTypeText
        } else {
            R.string.id_card_check_photo_point_authority to null
        }

        textPhotoInfo.text = SpannableStringBuilder().apply {
            color(getColorCompat(R.color.text_2)) {
                append(card)
            }
            inSpans(AbsoluteSizeSpan(dpToPx(6f))) {
                append("\n\n")
            }
            appendPoint(1, title1, text1)
            append("\n")
            appendPoint(2, title2, text2)
            append("\n")
            appendPoint(3, title3, text3)
        }

        // Shows the merged image, strokes included, rather than the original file.
        photoFile?.let { file ->
            imageLoader.loadFile(imagePhoto, file)
        }
    }

    // Step.CardPhoto
    private fun updatePhotoUi() {
        imagePhoto.loadImageFromUrl(args.imageFilePath)
        // With noBirthDate only a note is shown. Otherwise three bold numbered points are shown,
        // each with a grey example, then a small-text hint.
        textPhotoInfo.text = if (args.noBirthDate) {
            SpannableStringBuilder().append(getString(R.string.id_card_check_support_no_birthdate_note))
        } else {
            val cardTypeExample = getString(
                R.string.id_card_check_photo_point_example,
                getString(CardType.StudentCard.labelResId)
            )
            // Fixed sample date, 19 February 1998, formatted in the device locale's long style.
            val dateExample = getString(
                R.string.id_card_check_photo_point_example,
                DateFormat.getDateInstance(DateFormat.LONG)
                    .format(GregorianCalendar(1998, Calendar.FEBRUARY, 19).time)
            )
            val authorityExample = getString(
                R.string.id_card_check_photo_point_example,
                getString(R.string.id_card_check_photo_point_authority_example)
            )

            SpannableStringBuilder().apply {
                bold {
                    // The point number is passed as a format argument to the title string, as
                    // appendPoint also does.
                    append(getString(R.string.id_card_check_photo_point_card_type, 1))
                }
                color(getColorCompat(R.color.text_2)) {
                    append(cardTypeExample)
                }
                append("\n")
                bold {
                    append(getString(R.string.id_card_check_photo_point_birthdate, 2))
                }
                color(getColorCompat(R.color.text_2)) {
                    append(dateExample)
                }
                append("\n")
                bold {
                    append(getString(R.string.id_card_check_photo_point_authority, 3))
                }
                color(getColorCompat(R.color.text_2)) {
                    append(authorityExample)
                }
                inSpans(AbsoluteSizeSpan(dpToPx(6f))) {
                    append("\n\n")
                }
                inSpans(AbsoluteSizeSpan(dpToPx(13f))) {
                    color(getColorCompat(R.color.text_2)) {
                        append(getString(R.string.id_card_check_photo_info))
                    }
                }
            }
        }
    }

    // Step.SchoolType
    private fun updateSchoolTypeUi() {
        textEnter.setText(R.string.id_card_check_school_type_enter)
        // While nothing is chosen, the title appears as a placeholder in the secondary text
        // colour; after a choice, the chosen name appears in the primary colour.
        textListItem.text = getString(schoolType?.nameStringId ?: R.string.id_card_check_school_type_title)
        textListItem.setTextColor(getColorCompat(if (schoolType == null) R.color.text_2 else R.color.text_1))
    }

    //  Step.CardType
    private fun updateCardTypeUi() {
        textEnter.setText(R.string.id_card_check_type_enter)
        textListItem.text = getString(cardType?.labelResId ?: R.string.id_card_check_type_title)
        textListItem.setTextColor(getColorCompat(if (cardType == null) R.color.text_2 else R.color.text_1))
    }

    private fun updateBirthDateUi() {
        val year = editYear.text.toString()
        val month = editMonth.text.toString()
        val day = editDay.text.toString()
        // Replaces the stored birth date with whatever the three fields hold now, even when they
        // are partial, which is why validation reruns on every change.
        birthDate = BirthDateValidator(year, month, day)
        textEnter.setText(R.string.id_card_check_birthdate_enter)
        textDateInfo.text = buildDateInfoText(
            if (args.noBirthDate) {
                ""
            } else {
                getString(R.string.id_card_check_birthdate_info)
            },
            birthDate.getCalendar(),
            birthDateError()
        )
    }

    private fun updateIssueDateUi() {
        val year = editYear.text.toString()
        val month = editMonth.text.toString()
        val day = editDay.text.toString()
        issueDate = BirthDateValidator(year, month, day)
        textEnter.setText(R.string.id_card_check_issue_date_enter)
        textDateInfo.text = buildDateInfoText(
            getString(R.string.id_card_check_issue_date_info),
            issueDate.getCalendar(),
            issueDateError()
        )
    }

    private fun birthDateError(): String? {
        // The range and three messages go to BirthDateValidator.validate; a null result counts as
        // no error in updateApplyButton. The age message is formatted with ageRange.first, which
        // is 12.
        val ageRange = 12..100
        return birthDate.validate(
            ageRange,
            getString(R.string.id_card_check_birthdate_error_invalid),
            getString(R.string.id_card_check_birthdate_error_forbidden_age, ageRange.first),
            getString(R.string.id_card_check_birthdate_error_invalid)
        )
    }

    private fun issueDateError(): String? {
        // Here the third message is formatted with yearRange.last, which is 2.
        val yearRange = 0..2
        return issueDate.validate(
            yearRange,
            getString(R.string.id_card_check_issue_date_error_invalid),
            getString(R.string.id_card_check_issue_date_error_invalid),
            getString(R.string.id_card_check_issue_date_error_old, yearRange.last)
        )
    }

    private fun buildDateInfoText(
        info: String,
        calendar: GregorianCalendar?,
        error: String?
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        // Builds the text in order: the bracketed TimeUtils string, then the red error, then the
        // grey info. A blank line goes between parts only when something precedes them; for
        // example, calendar set, no error and info "I" give "(value)\n\nI".
        if (calendar != null) {
            val era = with(TimeUtils) { calendar.toJapaneseString() }
            if (era != null) {
                builder.append("($era)")
            }
        }
        if (error != null) {
            // Adds the separator only when the bracketed date is already there, so the error never
            // starts with blank lines.
            builder.append(if (builder.isEmpty()) "" else "\n\n")
            builder.color(getColorCompat(R.color.text_red)) {
                append(error)
            }
        }
        builder.append(if (builder.isEmpty()) "" else "\n\n")
        builder.color(getColorCompat(R.color.text_2)) {
            append(info)
        }
        return builder
    }

    // Appends a numbered point title in bold, followed by its value when there is one
    private fun SpannableStringBuilder.appendPoint(
        index: Int,
        titleResId: Int,
        value: String?
    ): SpannableStringBuilder {
        // The colon is added only when a value follows, so a title with no value ends without one.
        bold {
            append(getString(titleResId, index))
            if (value != null) {
                append(getString(R.string.common_colon))
            }
        }
        if (value != null) {
            color(getColorCompat(R.color.text_2)) {
                append(value)
            }
        }
        return this
    }

    private fun updateApplyButton() {
        val step = presenter.navigator
        buttonApply.setText(
            when (step) {
                IdCardCheckStep.CardType -> R.string.id_card_check_type_apply
                IdCardCheckStep.BirthDate -> R.string.id_card_check_birthdate_apply
                IdCardCheckStep.CardIssueDate -> R.string.id_card_check_issue_date_apply
                IdCardCheckStep.SchoolType -> R.string.id_card_check_school_type_apply
                else -> R.string.id_card_check_verify
            }
        )

        // Date steps enable the button only when the fields parse to a calendar and validation
        // returns no error. Confirm and any step not listed stay enabled.
        buttonApply.isEnabled = when (step) {
            IdCardCheckStep.CardType -> cardType != null
            IdCardCheckStep.SchoolType -> schoolType != null
            IdCardCheckStep.BirthDate -> birthDate.getCalendar() != null && birthDateError() == null
            IdCardCheckStep.CardIssueDate -> issueDate.getCalendar() != null && issueDateError() == null
            else -> true
        }

        // The button is hidden on CardPhoto, where the Next menu item moves on instead, and on any
        // step not listed.
        buttonApply.isVisible = step in listOf(
            IdCardCheckStep.CardIssueDate,
            IdCardCheckStep.SchoolType,
            IdCardCheckStep.BirthDate,
            IdCardCheckStep.CardType,
            IdCardCheckStep.Confirm
        )
    }

    override fun showProgress() {
        progressDialog.showMessageRes(R.string.common_loading)
    }

    override fun hideProgress() {
        progressDialog.dismissDialog()
    }

    override fun showError(throwable: Throwable) {
        showErrorDialog(throwable)
    }

    override fun showSubmitted() {
        // The dialog cannot be cancelled, so it is closed with OK. Closing it returns RESULT_OK to
        // the caller and finishes the activity.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.id_card_check_confirm_alert_title)
            .setMessage(R.string.id_card_check_confirm_alert_message)
            .setPositiveButton(R.string.common_ok, null)
            .setOnDismissListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
            .show()
    }

    private fun onShowListPopup() {
        // Any step other than SchoolType shows the card type list.
        if (presenter.navigator == IdCardCheckStep.SchoolType) {
            showListDialog(
                presenter.schoolTypes,
                { getString(it.nameStringId) }
            ) {
                schoolType = it
            }
        } else {
            showListDialog(
                presenter.cardTypes,
                { getString(it.labelResId) }
            ) {
                cardType = it
            }
        }
    }

    private fun <T> showListDialog(
        list: List<T>,
        labelOf: (T) -> String,
        selected: (T) -> Unit
    ) {
        // The dialog lists the labels in the same order as the items, so the tapped index maps
        // straight back to its item. The choice is stored and the views are refreshed at once.
        AlertDialog.Builder(this)
            .setItems(
                list.map(labelOf).toTypedArray()
            ) { _, index ->
                selected(list[index])
                updateViews()
            }
            .show()
    }

    private fun generateCombinedImage() {
        // Decodes and compresses off the main thread and handles the result on the main thread. If
        // the callable returns null, RxJava 2 signals a NullPointerException, so an unmeasured
        // image view ends in the error path.
        addDisposable(
            Single
                .fromCallable {
                    generateCombinedImageFile()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    photoFile = it
                    // The presenter is reset only after photoFile is set, so later steps can rely
                    // on the merged image.
                    presenter.reset()
                }, {
                    // Failures are logged and shown, and the screen stays on the photo step.
                    if (Logger.level >= 1) {
                        Log.e(Logger.tag, "${Thread.currentThread().name} generateCombinedImage $it")
                    }
                    showError(it)
                })
        )
    }

    // Draws the strokes onto the photo, scaled from the view size to the bitmap size
    private fun generateCombinedImageFile(): File? {
        val imageWidth = imagePhoto.width
        // Width and height are needed as divisors for the scale factor below, so a view with zero
        // size gives no file.
        if (imageWidth <= 0) return null

        val imageHeight = imagePhoto.height
        if (imageHeight <= 0) return null

        // Decoding into a mutable bitmap is needed so a Canvas can draw onto it.
        val options = BitmapFactory.Options().apply {
            inMutable = true
        }
        val bitmap = BitmapFactory.decodeFile(args.imageFilePath, options)
        val canvas = Canvas(bitmap)
        // Strokes are recorded in view pixels. With a 2000x1500 bitmap shown in a 1000x750 view,
        // both factors are 2, so a point at (100, 50) lands at (200, 100) and the 8-pixel stroke
        // width doubles.
        canvas.scale(
            bitmap.width.toFloat() / imageWidth,
            bitmap.height.toFloat() / imageHeight
        )
        drawView.drawStrokes(canvas)

        val imageFile = fileStore.createTempFile()
        // use closes the stream after compressing at JPEG quality 85, including when compress
        // throws.
        FileOutputStream(imageFile).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }
        return imageFile
    }

    private fun submitIdCardCheck() {
        // Dates are passed as Date values, or null when no valid calendar was entered for that
        // step.
        presenter.submit(
            photoFile,
            birthDate.getCalendar()?.time,
            issueDate.getCalendar()?.time,
            cardType,
            schoolType
        )
    }

    companion object {
        /**
         * Packs the photo path and flag into the Intent's Args, which the lazy args property later
         * reads back.
         */
        fun newIntent(context: Context, imageFilePath: String, noBirthDate: Boolean): Intent {
            return Intent(context, IdCardCheckSubmitActivity::class.java)
                .args(Args(imageFilePath, noBirthDate))
        }
    }
}
