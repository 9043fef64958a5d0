/*
 * Lets the signed-in user edit their own profile on one screen built in code, with every edit held
 * in fields until the save menu item sends them together. onCreate copies the current user's
 * values into the selection fields and views, and each picker dialog changes one field and then
 * calls bindSelections to redraw the four selection rows. Image edits go through editImage, which
 * either starts an ImagePicker or marks the image for removal. A picker's result comes back
 * through onActivityResult and onImagePicked. save checks the nickname, sends one updateUser
 * request off the main thread and, on success, posts a UserHolder event and closes with RESULT_OK.
 */
package com.zalvaza.himabu.profile.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.media.filePathToImageRequestBody
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.api.custom.EmptyRequestBody
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.event.UserHolder
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.format.nameStringId
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.BanWord
import com.zalvaza.himabu.school.RegionList
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.addMenuItem
import com.zalvaza.himabu.util.loadUserAvatar
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject

/**
 * Edits the current user's own profile: icon, nickname, biography, school type and grade,
 * prefecture and gender. Everything is sent at once with the save menu item.
 */
class ProfileDetailActivity : BaseActivity() {

    /**
     * Injected lazily by Koin on first use; userInteractor, schoolTypeMapper and realmStore are
     * used only by save.
     */
    private val userInteractor: AccountRepository by inject()
    private val schoolSystem: SchoolTypeConfig by inject()
    private val schoolTypeMapper: SchoolTypeMapper by inject()
    private val regionList: RegionList by inject()
    private val deviceInfo: DeviceInfo by inject()
    private val fileManager: FileManager by inject()
    private val realmStore: RealmStore<RealmObject> by inject()

    /**
     * Assigned in buildContentView; reading any of these views before
     * setContentView(buildContentView()) runs in onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageIcon: ImageView
    private lateinit var editNickname: EditText
    private lateinit var editBiography: EditText
    private lateinit var textSchoolType: TextView
    private lateinit var textGrade: TextView
    private lateinit var textPrefecture: TextView
    private lateinit var textGender: TextView

    /**
     * Working copies of the user's choices, seeded in onCreate and changed only by the pickers;
     * bindSelections renders them and save sends them.
     */
    private var schoolType = SchoolType.NONE
    private var grade = SchoolGrade.NONE
    /**
     * Null until onCreate copies the user's value; the prefecture picker stores an empty string
     * for no selection, and bindSelections shows both null and empty as not selected.
     */
    private var prefecture: String? = null
    private var gender = Gender.NONE
    /** Path of a newly picked icon; null keeps the current one. */
    private var iconPath: String? = null
    /**
     * Cover counterpart of iconPath: set by onImagePicked, cleared by removeImage.
     */
    private var coverPath: String? = null
    /** Set when the user removed the current icon or cover (sent as an EmptyRequestBody). */
    private var removeIcon = false
    /**
     * Each flag and its path are kept exclusive: picking sets the path and clears the flag,
     * removing sets the flag and clears the path, so save never gets both for the same image.
     */
    private var removeCover = false
    private lateinit var imageCover: ImageView

    /**
     * Set once the picker is launched and cleared in onImagePicked; onActivityResult forwards to
     * it only while it is set.
     */
    private var imagePicker: ImagePicker? = null

    /**
     * finish() alone does not end onCreate, so the return after it is what keeps the rest from
     * running without a user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the signed-in user's own profile can be edited.
        val user = account.currentUser ?: run {
            finish()
            return
        }
        // Must come before the setup below, because buildContentView is what assigns the lateinit
        // views.
        setContentView(buildContentView())
        setUpToolbar()
        setTitle(R.string.setting_title_profile_edit)

        schoolType = user.schoolType()
        grade = user.schoolGrade()
        prefecture = user.prefecture
        gender = user.gender()
        editNickname.setText(user.nickname)
        editBiography.setText(user.biography)
        imageLoader.loadUserAvatar(imageIcon, user)
        // The avatar placeholder is the fallback drawable here too, the same one removeImage shows
        // for a removed cover.
        imageLoader.loadUrlCropped(imageCover, user.coverImageThumbnail, R.drawable.img_avatar_placeholder)
        // Writes the school, grade, prefecture and gender values just copied into the selection
        // rows.
        bindSelections()
    }

    /**
     * Builds the whole layout in code: a 16dp-padded vertical column with the 120dp-high cover,
     * the centred 96dp icon, the nickname and biography fields and four tappable selection rows,
     * all inside a ScrollView.
     */
    private fun buildContentView(): ScrollView {
        val padding = dpToPx(16f)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        imageCover = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Tapping the cover or the icon opens the same edit-or-delete dialog, with cover
            // telling which image it acts on.
            setOnThrottledClickListener { editImage(cover = true) }
        }
        column.addView(imageCover, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(120f)).apply {
            bottomMargin = padding
        })
        imageIcon = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnThrottledClickListener { editImage(cover = false) }
        }
        column.addView(imageIcon, LinearLayout.LayoutParams(dpToPx(96f), dpToPx(96f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = padding
        })
        editNickname = EditText(this).apply {
            setSingleLine()
            // The length filter caps typed and pasted text at NICKNAME_MAX_LENGTH (20) characters;
            // save trims afterwards, so the sent name is at most 20 characters too.
            filters = arrayOf(InputFilter.LengthFilter(NICKNAME_MAX_LENGTH))
        }
        column.addView(editNickname, matchWidth())
        editBiography = EditText(this).apply {
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
        }
        column.addView(editBiography, matchWidth())
        // Each row's click opens its picker; the returned TextView is what bindSelections writes
        // into.
        textSchoolType = selectionRow(column) { showSchoolTypePicker() }
        textGrade = selectionRow(column) { showGradePicker() }
        textPrefecture = selectionRow(column) { showPrefecturePicker() }
        textGender = selectionRow(column) { showGenderPicker() }
        return ScrollView(this).apply { addView(column) }
    }

    /**
     * Adds a full-width row at least 48dp high to parent and returns it so the caller keeps a
     * reference.
     */
    private fun selectionRow(parent: LinearLayout, onClick: () -> Unit): TextView {
        val textView = TextView(this).apply {
            minHeight = dpToPx(48f)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 16f
            setOnThrottledClickListener(onClick)
        }
        parent.addView(textView, matchWidth())
        return textView
    }

    private fun matchWidth() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * Redraws all four rows from the fields, so each picker can call it after changing any one
     * value; a grade without a label becomes an empty string.
     */
    private fun bindSelections() {
        textSchoolType.text = getString(R.string.common_school) + ": " + getString(schoolType.nameStringId)
        textGrade.text = if (grade == SchoolGrade.NONE) {
            getString(R.string.common_no_select)
        } else {
            schoolSystem.getSchoolLabel(resources, schoolType, grade) ?: ""
        }
        textPrefecture.text = prefecture?.takeIf { it.isNotEmpty() } ?: getString(R.string.common_no_select)
        // Any gender other than MALE or FEMALE, NONE included, is shown as not selected.
        textGender.text = getString(R.string.common_gender) + ": " + getString(
            when (gender) {
                Gender.MALE -> R.string.gender_male
                Gender.FEMALE -> R.string.gender_female
                else -> R.string.common_no_select
            }
        )
    }

    private fun showSchoolTypePicker() {
        // The types offered follow the user's age when it is known.
        val age = account.currentUser?.age()
        // NONE is filtered out of the config's list and put first, so it appears once at index 0
        // either way: both [NONE, HIGH_SCHOOL, UNIVERSITY] and [HIGH_SCHOOL, UNIVERSITY] give
        // [NONE, HIGH_SCHOOL, UNIVERSITY], and tapping index 2 selects UNIVERSITY.
        val types = listOf(SchoolType.NONE) +
            (if (age != null) schoolSystem.getSchoolTypes(age) else schoolSystem.getAllSchoolTypes())
                .filter { it != SchoolType.NONE }
        showPicker(types.map { getString(it.nameStringId) }) { index ->
            val selected = types[index]
            // Picking the type already chosen keeps the current grade.
            if (selected != schoolType) {
                schoolType = selected
                // A grade of the previous type may not exist for the new one.
                grade = SchoolGrade.NONE
            }
            bindSelections()
        }
    }

    private fun showGradePicker() {
        // The choices depend on the current schoolType, so a type with no grades offers only the
        // not-selected entry; labels use the same empty-string fallback as bindSelections.
        val grades = listOf(SchoolGrade.NONE) + schoolSystem.getSchoolGrades(schoolType)
        showPicker(grades.map {
            if (it == SchoolGrade.NONE) getString(R.string.common_no_select)
            else schoolSystem.getSchoolLabel(resources, schoolType, it) ?: ""
        }) { index ->
            grade = grades[index]
            bindSelections()
        }
    }

    private fun showPrefecturePicker() {
        val regions = regionList.getRegions()
        // Index 0 is the added not-selected entry, so region indices shift by one: with regions
        // [A, B], tapping index 2 stores B and index 0 stores an empty string.
        showPicker(listOf(getString(R.string.common_no_select)) + regions) { index ->
            prefecture = if (index == 0) "" else regions[index - 1]
            bindSelections()
        }
    }

    private fun showGenderPicker() {
        // genders and labels must stay in the same order, since the tapped index is used for both.
        val genders = listOf(Gender.NONE, Gender.MALE, Gender.FEMALE)
        val labels = listOf(R.string.common_no_select, R.string.gender_male, R.string.gender_female).map(::getString)
        showPicker(labels) { index ->
            gender = genders[index]
            bindSelections()
        }
    }

    /**
     * Shows items as a list dialog and passes the tapped index to onSelect; Cancel leaves every
     * field unchanged.
     */
    private fun showPicker(items: List<String>, onSelect: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setItems(items.toTypedArray()) { _, which -> onSelect(which) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /** The icon or cover: pick a new photo, or remove the current one. */
    private fun editImage(cover: Boolean) {
        // Item 0 picks a new photo; item 1 removes the current one.
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.common_edit_photo), getString(R.string.common_delete))) { _, which ->
                if (which == 0) pickImage(cover) else removeImage(cover)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Only local state and the preview change here; nothing is sent until save.
     */
    private fun removeImage(cover: Boolean) {
        if (cover) {
            coverPath = null
            removeCover = true
            imageCover.setImageResource(R.drawable.img_avatar_placeholder)
        } else {
            iconPath = null
            removeIcon = true
            imageLoader.loadUserAvatar(imageIcon, null as String?)
        }
    }

    private fun pickImage(cover: Boolean) {
        // Nothing happens if the media permission is refused.
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) { accepted ->
            if (!accepted) return@requestPermissions
            // Kept so onActivityResult can hand the picker's result back to it.
            val picker = ImagePicker(this, deviceInfo, fileManager) { onImagePicked(it, cover) }
            // The cover is cropped to 16:9 and the icon to 1:1.
            if (cover) picker.pickImagesForCrop(16f, 9f, false) else picker.pickImagesForCrop(1f, 1f, false)
            imagePicker = picker
        }
    }

    /**
     * Clears the picker first, so a pick that returns no path still ends it; with no path, the
     * current image and flags stay as they were.
     */
    private fun onImagePicked(result: ImagePicker.PickResult, cover: Boolean) {
        imagePicker = null
        val path = result.imagePaths.firstOrNull() ?: return
        if (cover) {
            coverPath = path
            removeCover = false
            imageLoader.loadUrlCropped(imageCover, path, R.drawable.img_avatar_placeholder)
        } else {
            iconPath = path
            removeIcon = false
            imageLoader.loadUserAvatar(imageIcon, path)
        }
    }

    /**
     * Every activity result is forwarded while a pick is in progress, whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Save always shows in the toolbar and calls save when tapped.
        menu.addMenuItem(getString(R.string.common_save), MenuItem.SHOW_AS_ACTION_ALWAYS, ::save)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The steps run in order (nickname check, ban-word check, progress dialog, request), so a
     * rejected name raises no dialog and sends no request.
     */
    private fun save() {
        val nickname = editNickname.text.toString().trim()
        // An empty or blank nickname only moves focus to the field; no message is shown here.
        if (nickname.isEmpty()) {
            editNickname.requestFocus()
            return
        }
        // isBanWord posts the matched word with this meaning; AdManager shows the alert.
        if (nickname.isBanWord(realmStore, getString(R.string.profile_create_ban_word_nickname), BanWord.Type.USER)) {
            return
        }
        // doFinally below dismisses this dialog after both success and error.
        progressDialogManager.showMessageRes(R.string.common_loading)
        // The API takes the school type id in the third position and the grade value in the
        // fourth, as ForceUpdateSchoolActivity sends them.
        addDisposable(
            userInteractor.updateUser(
                nickname,
                editBiography.text.toString().trim(),
                schoolTypeMapper.mapToId(schoolType),
                grade.value,
                prefecture,
                gender.value,
                if (removeIcon) EmptyRequestBody() else iconPath?.filePathToImageRequestBody(),
                if (removeCover) EmptyRequestBody() else coverPath?.filePathToImageRequestBody(),
                null,
                false
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { progressDialogManager.dismissDialog() }
                .subscribe({
                    // The event carries account.currentUser as read at this moment;
                    // ProfileFragment rebinds its own profile when it receives it.
                    EventBus.getDefault().post(UserHolder(account.currentUser))
                    // The result matters only to a caller that started this screen for a result;
                    // ProfileFragment opens it with plain startActivity.
                    setResult(RESULT_OK)
                    finish()
                }, { showErrorDialog(it) })
        )
    }

    companion object {
        /**
         * Used by the nickname field's length filter.
         */
        private const val NICKNAME_MAX_LENGTH = 20
    }
}
