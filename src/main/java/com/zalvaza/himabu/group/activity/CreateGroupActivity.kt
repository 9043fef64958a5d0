/*
 * Runs one screen that either creates a new group or edits an existing one, picked by whether a
 * serialized group arrived in the launching intent. onCreate loads categories, fills the form in
 * edit mode and wires Rx view streams and click listeners, all of which end in refreshSaveButton.
 * The limitation dialog callbacks, the age-verification switch and the category spinner share the
 * secretGroup, schoolLimitEnabled, genderLimitEnabled, schoolType and gender fields, which the
 * getters turn into request values. saveGroup checks ban words and age verification, then sends a
 * create or update request and closes the screen on success.
 */
package com.zalvaza.himabu.group.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import com.jakewharton.rxbinding3.material.offsetChanges
import com.jakewharton.rxbinding3.widget.checkedChanges
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.api.custom.EmptyRequestBody
import com.zalvaza.himabu.api.response.GetGroupResponse
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.event.GroupCreatedEvent
import com.zalvaza.himabu.format.GroupLimitationText.buildLimitationText
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.group.dialog.GroupLimitationSettingDialog
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.BanWord
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.loadImageFromUrl
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.onThrottledClick as setOnSingleClickListener
import kotlinx.android.synthetic.main.activity_group_create.*
import app.media.toImageRequestBody
import app.imageloader.ignoreResult
import com.zalvaza.himabu.format.toHtml
import de.greenrobot.event.EventBus
import org.koin.android.ext.android.inject

class CreateGroupActivity : BaseActivity(), GroupLimitationSettingDialog.Callback {
    private val device: DeviceInfo by inject()
    private val fileStore: FileManager by inject()
    private val dataStore: RealmDataStore by inject()
    private val groupInteractor: GroupInteractor by inject()
    private val idCardCheckNavigator: IdCardCheckManager by inject()
    private var mediaChooser: ImagePicker? = null
    private var coverImagePath: String? = null
    private var coverChanged = false
    private var groupUpdated = false
    private var categories = listOf<GroupCategory>()
    private var secretGroup = false
    private var schoolLimitEnabled = false
    private var schoolType = SchoolType.NONE
    private var gender = Gender.NONE
    private var genderLimitEnabled = false
    private lateinit var ageVerifiedCategoryIds: List<Long>
    private lateinit var user: User
    private var group: Group? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_create)
        setUpToolbar(toolbar, tintColorResId = R.color.ic_1_on_dark)
        setTitle("")

        // グループ情報の読み込み
        if (intent.hasExtra(EXTRA_GROUP)) {
            // A present extra puts the screen in edit mode; without it group stays null and the
            // screen creates a new group.
            group = Group().realmFromJson(intent.getStringExtra(EXTRA_GROUP)!!)
        }

        // グループ作成の場合アラートを出す
        if (group == null) {
            // 作成へ変更されたイベントを受け渡す
            EventBus.getDefault().post(GroupCreatedEvent())
            showCreateAlert()
        }

        // The user must be read before bindGroupViews and the switch handlers, which check
        // idVerified, schoolType and gender.
        user = account.currentUser!!

        // verticalOffset runs from 0 (fully expanded) down to -totalScrollRange, so dividing by
        // the negative range gives 0 to 1; for example, -150 over a range of 300 gives alpha 0.5,
        // fading the toolbar title in as the bar collapses.
        appBarLayout.offsetChanges()
            .map { verticalOffset -> verticalOffset.toFloat() / -appBarLayout.totalScrollRange }
            .subscribe({ expandPercentage ->
                toolbarTitle.alpha = expandPercentage
            }, {})
            .ignoreResult()

        // Categories and the age-verified ID list must be loaded before bindGroupViews, because
        // categoryId and isAgeVerifiedCategory read them.
        setupCategories()

        // 作成か編集か
        if (group != null) {
            toolbarTitle.text = getString(R.string.group_edit)
            buttonSave.text = getString(R.string.group_edit)
            // This runs before the group limitation listener is attached further down, so checking
            // the switch while binding does not open the settings dialog.
            bindGroupViews(checkNotNull(group))
        } else {
            toolbarTitle.text = getString(R.string.group_create)
            buttonSave.text = getString(R.string.group_create)
        }

        // 最大文字数のカウント
        editDescription.textChanges()
            .subscribe({
                updateDescriptionCounter(it)
            }, {})
            .ignoreResult()

        // グループ限定のセット
        switchGroupLimitation.setOnCheckedChangeListener(categoryChangeListener)

        // 年齢確認済みユーザー限定
        if (config.isIdCardCheckEnabled) {
            // skipInitialValue stops the current switch state from firing the handler at
            // subscription time, so only user or code changes reach onAgeVerifySwitchChanged.
            switchOnlyAgeVerifiedUsers.checkedChanges()
                .skipInitialValue()
                .subscribe { onAgeVerifySwitchChanged() }
                .ignoreResult()
        } else {
            layoutOnlyAgeVerifiedUsers.visibility = View.GONE
            dividerOnlyAgeVerifiedUsers.visibility = View.GONE
        }

        // カテゴリーが変更されたら
        spinnerCategory.itemSelections()
            .skipInitialValue()
            .subscribe { onCategoryChanged() }
            .ignoreResult()

        // 入力内容が変わったら保存ボタンの状態を更新する
        Observable.merge<Any>(
            editTopic.textChanges(),
            editDescription.textChanges(),
            switchPrivate.checkedChanges()
        )
            .subscribe({
                refreshSaveButton()
            }, {})
            .ignoreResult()

        // The current topic text is passed as the search query; the result comes back in
        // onActivityResult under COVER_SEARCH.
        textSearchCover.setOnSingleClickListener {
            navigator.openImageSearch(editTopic.text.toString(), RequestCode.COVER_SEARCH)
        }

        textUploadCover.setOnSingleClickListener { onCoverClicked() }

        buttonSave.setOnSingleClickListener { saveGroup() }
    }

    /**
     * Reloading the user on each resume means checks such as idVerified use the account's current
     * user, for example after returning from the ID card check.
     */
    override fun onResume() {
        super.onResume()
        // ユーザー情報はバックグラウンドから復帰したときに更新する
        user = account.currentUser!!
    }

    /**
     * groupUpdated is set only by a successful create, so creating a group opens the new group's
     * screen as this one closes, while editing just closes.
     */
    override fun finish() {
        super.finish()
        if (groupUpdated) {
            group?.let {
                GroupActivity.start(this, it.id, true)
            }
        }
    }

    /**
     * Every user toggle of the group limitation switch goes through here: turning it on opens the
     * settings dialog and turning it off asks before resetting.
     */
    private val categoryChangeListener = CompoundButton.OnCheckedChangeListener { _, b ->
        onGroupLimitationSwitchChanged(b)
    }

    private fun onGroupLimitationSwitchChanged(isChecked: Boolean) {
        if (isChecked) {
            // 選択を詳細設定へ
            val dialog = GroupLimitationSettingDialog.newInstance()
            // The dialog cannot be dismissed, so the user must answer through onSettingsConfirmed
            // or onSubActionClicked.
            dialog.isCancelable = false
            dialog.show(supportFragmentManager, "dialog")
        } else {
            // 確認を出した上でリセット
            showResetLimitation()
        }
    }

    override fun onSettingsConfirmed(secret: Boolean, schoolLimit: Boolean, genderLimit: Boolean) {
        secretGroup = secret
        schoolLimitEnabled = schoolLimit
        genderLimitEnabled = genderLimit
        // The limit values are copied from the current user, so a school or gender limit matches
        // the creator's own school type and gender.
        schoolType = user.schoolType()
        gender = user.gender()

        updateLimitationText()

        // すべて false の場合はリセットする
        if (!secret && !schoolLimit && !genderLimit) {
            setGroupLimitationSwitch(false)
        }

        refreshSaveButton()
    }

    /**
     * Clears all three limitation flags and turns the switch off silently, keeping the switch in
     * step with the flags.
     */
    override fun onSubActionClicked() {
        secretGroup = false
        schoolLimitEnabled = false
        genderLimitEnabled = false

        updateLimitationText()

        setGroupLimitationSwitch(false)

        refreshSaveButton()
    }

    // リスナーを外した状態でスイッチを切り替える
    private fun setGroupLimitationSwitch(checked: Boolean) {
        // With the listener removed, setting isChecked here opens neither the settings dialog nor
        // the reset prompt.
        switchGroupLimitation.setOnCheckedChangeListener(null)
        switchGroupLimitation.isChecked = checked
        switchGroupLimitation.setOnCheckedChangeListener(categoryChangeListener)
    }

    private fun onAgeVerifySwitchChanged() {
        // 本人確認をしていないときはエラーを出して OFFに戻す
        if (!user.idVerified && switchOnlyAgeVerifiedUsers.isChecked) {
            switchOnlyAgeVerifiedUsers.isChecked = false
            showAgeVerificationWarning()
            refreshSaveButton()
            return
        }

        // 本人確認済みで年齢確認必須のカテゴリーなら強制的にONにする
        if (user.idVerified && isAgeVerifiedCategory(categoryId)) {
            if (!switchOnlyAgeVerifiedUsers.isChecked) {
                switchOnlyAgeVerifiedUsers.isChecked = true
                showAgeCategoryChoiceWarning()
            }
        }
        refreshSaveButton()
    }

    private fun onCategoryChanged() {
        // 年齢確認が必須のカテゴリーでは、本人確認済みならONにし、未確認なら警告を出す
        if (isAgeVerifiedCategory(categoryId)) {
            if (user.idVerified) {
                switchOnlyAgeVerifiedUsers.isChecked = true
            } else {
                showAgeCategoryWarning()
            }
        }

        refreshSaveButton()
    }

    private fun refreshSaveButton() {
        buttonSave.isEnabled = isSaveEnabled()
    }

    /**
     * A changed cover with a null path is what buildUpdateCompletable turns into an empty body
     * when saving.
     */
    private fun clearCover() {
        coverChanged = true
        coverImagePath = null
        imageLoader.clear(imageCover)
        refreshSaveButton()
    }

    private fun onCoverClicked() {
        // A shown cover gets a set or delete choice, where index 0 is set; with no cover the
        // picker opens directly.
        if (imageCover.drawable != null) {
            val builder = AlertDialog.Builder(this)
            builder.setNegativeButton(R.string.common_cancel, null)
            builder.setItems(arrayOf(getString(R.string.group_cover_image_setting), getString(R.string.group_cover_image_delete))) { _, index ->
                val isMediaSettings = index == 0

                if (isMediaSettings) {
                    chooseCoverImage()
                } else {
                    clearCover()
                }
            }
            builder.show()
            return
        }
        chooseCoverImage()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cover search results are handled here, and every other request code is passed to the
        // image picker and the base class.
        if (requestCode == RequestCode.COVER_SEARCH.code) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val url = data.getStringExtra("result_path")
                if (url != null) {
                    coverChanged = true
                    coverImagePath = url
                    imageCover.loadImageFromUrl(url)
                    refreshSaveButton()
                }
            }
        } else {
            mediaChooser?.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun isSaveEnabled(): Boolean {
        // A blank topic always disables saving; in create mode any non-blank topic enables it.
        if (editTopic.text.toString().isBlank()) return false

        group?.let {
            if (editTopic.text.toString() != it.topic) return true
            if (editDescription.text.toString() != it.description) return true
            // The save requests always send an empty place, so a stored non-empty place counts as
            // a pending change.
            if (!it.place.isNullOrEmpty()) return true
            if (it.secret != secretGroup) return true
            if (it.schoolType() != getSchoolLimit()) return true
            if (it.gender() != getGenderLimit()) return true
            if (it.isPrivate != isPrivateSwitchOn()) return true
            if (it.onlyVerifiedAge != switchOnlyAgeVerifiedUsers.isChecked) return true
            if (it.groupCategoryId != categoryId) return true
            if (coverChanged) return true
            // Edit mode with nothing differing from the loaded group keeps the button disabled.
            return false
        }
        return true
    }

    private fun showAgeCategoryChoiceWarning() {
        addDisposable(
            RxAlertDialog(
                this,
                titleRes = R.string.group_setting_warning_title_category_must_turn_on_age_verification,
                messageRes = R.string.group_setting_warning_message_category_must_turn_on_age_verification,
                positiveRes = R.string.common_ok,
                cancelable = true
            ).toSingle().subscribe()
        )
    }

    /**
     * Only the positive button (a true result passes the filter) starts the ID card check; cancel
     * or dismiss does nothing.
     */
    private fun showAgeVerificationWarning() {
        addDisposable(
            RxAlertDialog(
                this,
                titleRes = R.string.group_setting_warning_title_age_verification_on_not_allowed,
                messageRes = R.string.group_setting_warning_message_age_verification_on_not_allowed,
                positiveRes = R.string.group_button_check_age_verification_status,
                negativeRes = R.string.common_cancel,
                cancelable = true
            ).toSingle()
                .filter { it }
                .subscribe {
                    idCardCheckNavigator.checkIdCard(this)
                }
        )
    }

    private fun showAgeCategoryWarning() {
        addDisposable(
            RxAlertDialog(
                this,
                titleRes = R.string.group_setting_warning_title_age_verified_category_cannot_be_chosen,
                messageRes = R.string.group_setting_warning_message_age_verified_category_cannot_be_chosen,
                positiveRes = R.string.group_button_check_age_verification_status,
                negativeRes = R.string.common_cancel,
                cancelable = true
            ).toSingle()
                .filter { it }
                .subscribe {
                    idCardCheckNavigator.checkIdCard(this)
                }
        )
    }

    private fun showCreateAlert() {
        SimpleAlertDialog(
            this,
            title = R.string.group_create_alert_title,
            description = R.string.group_create_alert_description,
            imageResId = 2131231381,
            firstActionButtonText = R.string.common_got_it
        ).show()
    }

    /**
     * Shown from validateBeforeSave; like the other warnings, only the positive answer starts the
     * ID card check.
     */
    private fun showCannotSaveWarning() {
        addDisposable(
            RxAlertDialog(
                this,
                titleRes = R.string.group_setting_warning_title_cannot_save_in_age_verified_category,
                messageRes = R.string.group_setting_warning_message_age_verified_category_cannot_be_chosen,
                positiveRes = R.string.group_button_check_age_verification_status,
                negativeRes = R.string.common_cancel,
                cancelable = true
            ).toSingle()
                .filter { it }
                .subscribe {
                    idCardCheckNavigator.checkIdCard(this)
                }
        )
    }

    @SuppressLint("SetTextI18n")
    private fun updateDescriptionCounter(description: CharSequence) {
        val maxLength = resources.getInteger(R.integer.group_description_max_length)
        // Produces text such as "12/500" when the resource maximum is 500, counting characters as
        // typed.
        textDescriptionCounter.text = "${description.length}/$maxLength"
    }

    private fun hasBanWord(topic: String, description: String): Boolean {
        // The topic is checked first and the description only if the topic passes, because ||
        // short-circuits; either match makes saveGroup stop before any request.
        return topic.isBanWord(dataStore, getString(R.string.group_create_ban_word_topic), BanWord.Type.GROUP) ||
                description.isBanWord(dataStore, getString(R.string.group_create_ban_word_description), BanWord.Type.GROUP)
    }

    private fun validateBeforeSave(): Boolean {
        // An age-verified category needs a verified user; otherwise the save stops and the warning
        // is shown.
        if (isAgeVerifiedCategory(categoryId) && !user.idVerified) {
            showCannotSaveWarning()
            return false
        }
        return true
    }

    private fun saveGroup() {
        if (hasBanWord(getTopic(), getDescription())) return
        if (!validateBeforeSave()) return

        progressDialogManager.showMessageRes(R.string.common_loading)

        // Create keeps only completion of its Single; its doOnSuccess has already stored the new
        // group for finish().
        val completable = if (group == null) {
            createGroupRequest().toCompletable()
        } else {
            buildUpdateCompletable()
        }

        addDisposable(
            completable
                .doOnTerminate { progressDialogManager.dismissDialog() }
                .subscribe({
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }, {
                    // After an error dialog the screen closes too, so a failed save does not leave
                    // the form open.
                    showErrorDialog(it) {
                        finish()
                    }
                })

        )
    }

    private fun buildUpdateCompletable(): Completable {
        // Only a picked or searched cover path yields a body; coverImagePath stays null when the
        // cover was untouched or cleared.
        val body = coverImagePath?.let { File(it) }?.toImageRequestBody()
        // Three cases: a new cover sends its file body, a cleared cover (changed with no path)
        // sends an empty body, and an untouched cover sends null.
        val b = if (coverChanged && body == null) EmptyRequestBody() else body
        // The place argument is always sent empty, and the gender limit is sent as its value.
        return groupInteractor.updateGroup(group!!.id, getTopic(), getDescription(), isPrivateSwitchOn(), secretGroup,
            switchOnlyAgeVerifiedUsers.isChecked,
            "", getSchoolLimit(), getGenderLimit().value, categoryId, b)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
    }

    private fun createGroupRequest(): Single<GetGroupResponse> {
        return groupInteractor.createGroup(getTopic(), getDescription(), isPrivateSwitchOn(),
            secretGroup, switchOnlyAgeVerifiedUsers.isChecked, "", getSchoolLimit(), getGenderLimit().value, categoryId, coverImagePath?.let { File(it) }?.toImageRequestBody())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Storing the created group lets finish() open its screen using the new id.
                groupUpdated = true
                group = it.group
            }
    }

    private fun chooseCoverImage() {
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) {
            // A denied permission ends here and no picker is created.
            if (!it) return@requestPermissions
            val chooser = ImagePicker(this, device, fileStore) { result -> onMediaFilePathsGot(result) }
            // The picked image is cropped at a 2:1 width-to-height ratio.
            chooser.pickImagesForCrop(2f, 1f)
            // The picker is kept in a field so that onActivityResult can forward results to it.
            mediaChooser = chooser
        }
    }

    private fun onMediaFilePathsGot(paths: ImagePicker.PickResult) {
        // The picker is released once it reports; an empty result returns here and keeps the
        // current cover.
        mediaChooser = null
        val path = paths.imagePaths.firstOrNull() ?: return
        coverChanged = true
        coverImagePath = path
        imageCover.loadImageFromUrl(path)
        refreshSaveButton()
    }

    private val categoryId: Long
        get() = categories[spinnerCategory.selectedItemPosition].id

    private fun getDescription(): String {
        // The text is converted with toHtml, and any remaining newlines become spaces.
        return editDescription.text.toString().toHtml().replace("\n", " ")
    }

    private fun getGenderLimit(): Gender {
        // The stored gender is used only while the gender limit is on; otherwise Gender.NONE means
        // no limit, and the school limit follows the same rule.
        return if (genderLimitEnabled) gender else Gender.NONE
    }

    private fun getSchoolLimit(): SchoolType {
        return if (schoolLimitEnabled) schoolType else SchoolType.NONE
    }

    private fun getTopic(): String {
        return editTopic.text.toString().replace("\n", " ")
    }

    private fun isPrivateSwitchOn(): Boolean {
        return switchPrivate.isChecked
    }

    private fun setupCategories() {
        categories = dataStore.findAllSorted(GroupCategory::class.java, "rank")
        // Sets the lateinit ID list; isAgeVerifiedCategory must not run before this.
        ageVerifiedCategoryIds = prefs.idCardCheckRequiredGroupCategoryIds

        spinnerCategory.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ArrayList(categories.map {
            it.name
        }))
    }

    private fun isAgeVerifiedCategory(categoryId: Long): Boolean {
        return ageVerifiedCategoryIds.contains(categoryId)
    }

    private fun updateLimitationText() {
        // When buildLimitationText returns null, the label falls back to the generic limitation
        // setting text.
        textGroupLimitation.text = buildLimitationText(resources, secretGroup, "",
            if (schoolLimitEnabled) {
                getSchoolLimit()
            } else {
                SchoolType.NONE
            }, if (genderLimitEnabled) {
                getGenderLimit()
            } else {
                Gender.NONE
            }) ?: getString(R.string.group_limitation_setting)
    }

    private fun showResetLimitation() {
        addDisposable(
            RxAlertDialog(
                this,
                titleRes = 0,
                messageRes = R.string.group_setting_limitation_warning_reset,
                positiveRes = R.string.common_reset,
                negativeRes = R.string.common_cancel,
                cancelable = false
            ).toSingle()
                .subscribe { isReset ->
                    if (isReset) {
                        secretGroup = false
                        schoolLimitEnabled = false
                        genderLimitEnabled = false

                        updateLimitationText()

                        refreshSaveButton()
                    } else {
                        // Declining the reset turns the switch back on silently, so the existing
                        // limits stay shown and in effect.
                        setGroupLimitationSwitch(true)
                    }
                }
        )
    }

    private fun bindGroupViews(group: Group) {
        editTopic.setText(group.topic)
        editDescription.setText(group.description)
        switchPrivate.isChecked = group.isPrivate

        secretGroup = group.secret

        // Each limit counts as enabled exactly when the group's stored value is not NONE.
        schoolLimitEnabled = group.schoolType() != SchoolType.NONE
        schoolType = group.schoolType()

        gender = group.gender()
        genderLimitEnabled = group.gender() != Gender.NONE

        // The switch and summary text change only when at least one limit is set; otherwise the
        // default label stays.
        if (secretGroup || schoolLimitEnabled || genderLimitEnabled) {
            switchGroupLimitation.isChecked = true
            updateLimitationText()
        }

        val category = categories.indexOfFirst { it.id == group.groupCategoryId }
        // An unknown category ID (index -1) leaves the spinner on its default item.
        if (category != -1) {
            spinnerCategory.setSelection(category)
        }

        // 必須カテゴリーなら強制的に必須
        switchOnlyAgeVerifiedUsers.isChecked = if (isAgeVerifiedCategory(categoryId)) true else group.onlyVerifiedAge

        imageCover.loadImageFromUrl(group.coverImage)
    }

    companion object {
        /**
         * Intent extra key holding the group JSON that puts the screen in edit mode.
         */
        const val EXTRA_GROUP = "group"
    }
}
