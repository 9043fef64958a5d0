/*
 * Shows and edits the settings of one chat room, which is passed in as JSON under the "room"
 * extra, for either a group or a one-to-one chat. onCreate fills the views and loads the
 * notification state. Later edits to the name, icon, background or notification switch are tracked
 * in fields, and hasUnsavedChanges compares those fields with the loaded room to enable the save
 * menu item. Saving, whether from the menu or from the prompt on up navigation, goes through
 * buildChatRoomUpdateRequest and closes the screen. Reporting a group member works in order:
 * ChatMemberActivity picks the member, openReport starts ReportActivity, and a successful report
 * sets needsRefresh so onResume offers to block that user.
 */
package com.zalvaza.himabu.chat.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.imageloader.ignoreResult
import app.media.filePathToImageRequestBody
import com.jakewharton.rxbinding2.widget.textChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.api.custom.EmptyRequestBody
import com.zalvaza.himabu.api.response.GetChatRoomResponse
import com.zalvaza.himabu.api.response.NotificationSettingsResponse
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.format.realmFromJson as fromJson
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.loadUserAvatar
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnSafeClickListener
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import jp.bralevio.android.utils.view.onThrottledItemClick as setOnThrottledItemClick
import kotlinx.android.synthetic.main.activity_chat_detail.*
import org.koin.android.ext.android.inject

class ChatDetailActivity : BaseActivity() {
    /**
     * Registers a subscription with BaseActivity's addDisposable, so every stream started here is
     * handed to the base class.
     */
    private fun Disposable.addTo() = addDisposable(this)
    private val device: DeviceInfo by inject()
    private val fileStore: FileManager by inject()
    private val dataStore: RealmDataStore by inject()
    private val chatInteractor: ChatRoomRepository by inject()

    /**
     * Tells which image the picker is for: 0 is the room icon and 1 is the background. It is set
     * by the button clicks before showBackgroundMenu and read again when the picked file comes
     * back.
     */
    private var mediaTarget: Int = 0

    private lateinit var room: ChatRoom
    private var iconChanged = false
    private var bgChanged = false
    /**
     * Local file paths picked in this session. They stay null until a pick succeeds and are
     * uploaded only on save.
     */
    private var pendingIconUrl: String? = null
    private var pendingBgUrl: String? = null
    private var notificationEnabled = false
    private var mediaChooser: ImagePicker? = null

    private var menuItemSave: MenuItem? = null

    /**
     * The group member chosen in ChatMemberActivity for reporting. A later pick with no match
     * leaves the earlier value in place.
     */
    private var selectedMember: Friend? = null

    /**
     * Set when ReportActivity returns RESULT_OK and cleared by showBlockDialogForReportedUser, so
     * the block prompt appears once, on the next resume.
     */
    private var needsRefresh = false

    /**
     * Line breaks are flattened for saving and ban-word checks, so "a\nb" is sent as "a b".
     */
    private val roomNameText: String
        get() = editRoomName.text.toString().replace("\n", " ")

    /**
     * Index 0 is the icon and 1 is the background; any other index changes nothing. INVISIBLE
     * keeps the overlay's layout space.
     */
    private fun setOverlayVisible(index: Int, visible: Boolean) {
        val viewVisibility = if (visible) View.VISIBLE else View.INVISIBLE
        when {
            index == 0 -> {
                imageRoomIconCamera.isActivated = visible
                viewRoomIconOverlay.visibility = viewVisibility
            }
            index == 1 -> {
                imageRoomBgCamera.isActivated = visible
                viewRoomBgOverlay.visibility = viewVisibility
            }
        }
    }

    private fun bindIconImage() {
        val iconUrl = room.iconThumbnail
        if (iconUrl != null) {
            setOverlayVisible(0, true)
            imageLoader.loadUrl(imageRoomIcon, iconUrl)
        }
        buttonRoomIcon.setOnThrottledClickListener {
            mediaTarget = 0
            showBackgroundMenu()
        }
        imageRoomIconCamera.setImageDrawable(getTintedDrawable(R.drawable.ic_camera, R.color.ic_blue, R.color.ic_1_on_dark))
    }

    /**
     * Shows the overlay only for a non-empty URL. Otherwise it clears the image view, which also
     * makes showBackgroundMenu skip its delete option.
     */
    private fun bindBackgroundImage() {
        val bgUrl = room.background
        if (!bgUrl.isNullOrEmpty()) {
            imageLoader.loadUrl(imageRoomBg, room.background)
            setOverlayVisible(1, true)
        } else {
            imageLoader.clear(imageRoomBg)
        }
        buttonRoomBg.setOnThrottledClickListener {
            mediaTarget = 1
            showBackgroundMenu()
        }
        imageRoomBgCamera.setImageDrawable(getTintedDrawable(R.drawable.ic_camera, R.color.ic_blue, R.color.ic_1_on_dark))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)
        // A missing or empty extra closes the screen before room is assigned, so no later code
        // runs with room uninitialised.
        val roomJson = intent.getStringExtra("room") ?: ""
        if (roomJson.isEmpty()) {
            finish()
            return
        }

        room = ChatRoom().fromJson(roomJson)
        textMembers.text = getString(R.string.common_member_joining, room.members.size)

        // Only groups get an editable name and a members list. A one-to-one room shows the
        // friend's nickname read-only, hides the icon button, and keeps the block button.
        if (room.isGroup) {
            setTitle(R.string.chat_group_setting)
            editRoomName.setText(room.name)
            buttonBlock.visibility = View.GONE
            textReport.text = getString(R.string.chat_report_group)
        } else {
            setTitle(R.string.chat_setting)
            textRoomNameHeader.text = getString(R.string.chat_room_name)
            textRoomImagesHeader.text = getString(R.string.chat_background_image)
            editRoomName.setText(room.friend?.nickname)
            editRoomName.isEnabled = false
            buttonRoomIcon.visibility = View.GONE
            buttonShowMembers.visibility = View.GONE
            textReport.text = getString(R.string.common_report_this_user)
        }

        bindIconImage()
        bindBackgroundImage()

        // Every edit re-evaluates the save item, and errors from the text stream are swallowed.
        editRoomName.textChanges()
                .subscribe({ refreshSaveButton() }, {
                }).ignoreResult()

        buttonShowMembers.setOnThrottledClickListener {
            ChatMemberActivity.start(this, room, false, false)
        }
        buttonReport.setOnThrottledClickListener {
            // In a group the member to report is chosen first, and the result comes back in
            // onActivityResult under REQUEST_SELECT. A one-to-one chat reports the friend
            // directly.
            if (room.isGroup) {
                val intent = ChatMemberActivity.createIntent(this, room, false, true)
                startActivityForResult(intent, REQUEST_SELECT)
            } else {
                openReport()
            }
        }
        buttonBlock.setOnThrottledClickListener {
            showBlockDialog()
        }

        buttonChatAnalysis.setOnSafeClickListener {
            navigator.openAnalysisSettings()
        }

        // The room's own setting is loaded only if chat notifications are on for the account.
        // Otherwise filter drops the value, and the switch is wired to ask for account-level
        // permission instead.
        api.getNotificationSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                if (it.setting?.notificationChat == true) {
                    true
                } else {
                    // Chat notifications are off for the whole account, so the switch asks to enable them first.
                    switchNotificationSetting.setOnCheckedChangeListener(null)
                    switchNotificationSetting.setOnCheckedChangeListener { _, isEnabled: Boolean ->
                        switchNotificationSetting.isChecked = false
                        RxAlertDialog(this, 0, R.string.chat_setting_root_notification_alert_message, R.string.common_allow, R.string.common_cancel)
                                .toSingle()
                                .filter { it }
                                .observeOn(Schedulers.io())
                                .flatMapSingleElement { api.setNotificationEnable("chat", 1).andThen(getChatRoomNotificationSettingsSingle()) }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // By now getChatRoomNotificationSettingsSingle has put
                                    // refreshSaveButton on the switch and set notificationEnabled.
                                    // If the room setting is off, checking the switch here counts
                                    // as an unsaved change.
                                    switchNotificationSetting.isChecked = true
                                }, { error ->
                                    showErrorDialog(error)
                                })
                                .addTo()
                    }
                    false
                }
            }
            .flatMapSingle { getChatRoomNotificationSettingsSingle() }
            .subscribe({}, { error ->
                showErrorDialog(error)
            })
            .addTo()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_save, menu)
        // The item is only switched on here and is never disabled. Later refreshes come from
        // refreshSaveButton.
        menuItemSave = menu.findItem(R.id.action_save)?.apply {
            if (hasUnsavedChanges()) {
                isEnabled = true
            }
            setOnThrottledItemClick {
                // When the name contains a banned word, the save is abandoned before any progress
                // dialog appears.
                if (checkBanWord(roomNameText)) return@setOnThrottledItemClick

                progressDialogManager.showMessageRes(R.string.common_loading)
                buildChatRoomUpdateRequest()
                    .doFinally {
                        progressDialogManager.dismissDialog()
                    }
                    .subscribe({
                        finish()
                    }, {
                        // Even after a failed save, pressing OK closes the screen, so the unsaved
                        // edits are lost.
                        AlertDialog.Builder(this@ChatDetailActivity)
                            .setMessage(R.string.error_try_again)
                            .setNegativeButton(R.string.common_ok) { _, _ ->
                                finish()
                            }
                            .show()
                    })
                    .addTo()
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            showBlockDialogForReportedUser()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // With pending changes, the user chooses between saving and leaving or discarding and
        // leaving. Both buttons end in finish.
        if (hasUnsavedChanges()) {
            AlertDialog.Builder(this)
                .setMessage(R.string.common_info_changed_title)
                .setPositiveButton(R.string.common_info_changed_save) { _, _ ->
                    progressDialogManager.showMessageRes(R.string.common_loading)
                    buildChatRoomUpdateRequest()
                        .doFinally {
                            progressDialogManager.dismissDialog()
                        }
                        .subscribe({
                            finish()
                        }, {
                            AlertDialog.Builder(this)
                                .setMessage(R.string.error)
                                .setNegativeButton(R.string.common_ok) { _, _ ->
                                    finish()
                                }
                                .show()
                        })
                        .addTo()
                }.setNegativeButton(R.string.common_info_changed_cancel) { dialog, which ->
                    finish()
                }.show()
        } else {
            finish()
        }
        return true
    }

    private fun refreshSaveButton() {
        menuItemSave?.isEnabled = hasUnsavedChanges()
    }

    /**
     * An empty name in a group counts as no change at all, even when the icon was changed.
     * Example: name "Trip" left as is with a new icon gives true, and a cleared name with a new
     * icon gives false. The name itself counts only for groups.
     */
    private fun hasUnsavedChanges(): Boolean =
            if (TextUtils.isEmpty(editRoomName.text) && room.isGroup) {
                false
            } else
                editRoomName.text.toString() != room.name && room.isGroup || iconChanged || bgChanged || switchNotificationSetting.isChecked != notificationEnabled


    private fun showBlockDialogForReportedUser() {
        needsRefresh = false
        // A group blocks the member picked for the report, while a one-to-one chat blocks the
        // friend. finish is passed so the screen closes after the block.
        val friend = if (room.isGroup) selectedMember!! else room.friend!!
        showBlockDialog(friend.id, ::finish)
    }


    /**
     * The listener is replaced before isChecked is set, so applying the loaded value calls
     * refreshSaveButton with notificationEnabled already updated. The save button therefore does
     * not light up from loading alone.
     */
    private fun getChatRoomNotificationSettingsSingle(): Single<NotificationSettingsResponse> {
        return api
            .getChatRoomNotificationSettings(room.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { response ->
                response.setting?.let {
                    switchNotificationSetting.setOnCheckedChangeListener(null)
                    switchNotificationSetting.setOnCheckedChangeListener { buttonView, isChecked ->
                        refreshSaveButton()
                    }

                    notificationEnabled = it.notificationChat
                    switchNotificationSetting.isChecked = notificationEnabled
                }
            }
    }

    /**
     * Nothing happens without a target. A group needs selectedMember to have been set through
     * REQUEST_SELECT.
     */
    private fun openReport() {
        val target = if (room.isGroup) selectedMember else room.friend
        if (target != null) {
            val intent = Intent(this, ReportActivity::class.java)
            intent.putExtra("type", 222)
            intent.putExtra("chat_room", room.toJson())
            intent.putExtra("user", target.toJson())
            startActivityForResult(intent, REQUEST_REPORT)
        }
    }

    private fun showBlockDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.common_block_alert_message, room.friend!!.nickname))
            .setPositiveButton(R.string.common_yes) { _, _ ->
                chatInteractor.leaveChatRoom(room.friend!!.id, room.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ finish() }, { error ->
                        showErrorDialog(error)
                    })
                    .addTo()
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * The picker is dropped as soon as a result arrives. Only the first path is used, and an empty
     * result changes nothing.
     */
    private fun onMediaFilePathsGot(mediaFilePaths: ImagePicker.PickResult) {
        mediaChooser = null

        val filePath = mediaFilePaths.imagePaths.firstOrNull() ?: return
        // Briefly marks a change so the save button gets enabled.
        iconChanged = true
        refreshSaveButton()
        iconChanged = false
        if (mediaTarget == 0) {
            iconChanged = true
        } else {
            bgChanged = true
        }
        setOverlayVisible(mediaTarget, true)
        // The icon is loaded with imageLoader, and the background with loadUserAvatar.
        when(mediaTarget) {
            0 -> {
                pendingIconUrl = filePath
                imageLoader.loadUrl(imageRoomIcon, filePath)
            }
            1 -> {
                pendingBgUrl = filePath
                imageRoomBg.loadUserAvatar(filePath)
            }
        }
    }

    private fun showBackgroundMenu() {
        // The delete option is offered only for the background, and only while an image is shown.
        // Deleting marks bgChanged with no pending file, which buildChatRoomUpdateRequest sends as
        // EmptyRequestBody.
        if (mediaTarget == 1 && imageRoomBg.drawable != null) {
            AlertDialog.Builder(this)
                .setNegativeButton(R.string.common_cancel, null)
                .setItems(arrayOf(
                        getString(R.string.chat_background_image_setting),
                        getString(R.string.chat_background_image_delete)
                )) { _, which ->
                    if (which == 0) pickMedia() else {
                        bgChanged = true
                        pendingBgUrl = null
                        imageLoader.clear(imageRoomBg)
                        setOverlayVisible(mediaTarget, false)
                        refreshSaveButton()
                    }
                }
                .show()
        } else {
            pickMedia()
        }
    }

    private fun pickMedia() {
        // A denied permission ends the flow silently. The icon target passes 1f, 1f to
        // launchCamera and the background passes 3f, 4f.
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) { granted ->
            if (!granted) return@requestPermissions

            mediaChooser = ImagePicker(this, device, fileStore, ::onMediaFilePathsGot)
            if (mediaTarget == 0)
                mediaChooser?.launchCamera(1f, 1f) else
                mediaChooser?.launchCamera(3f, 4f)
        }
    }


    /**
     * Each part is sent only when it changed. The name is null for one-to-one rooms, and the icon
     * body is null unless a file was picked.
     */
    private fun buildChatRoomUpdateRequest(): Single<GetChatRoomResponse> {
        val newName = if (room.isGroup) roomNameText else null
        val iconBody = pendingIconUrl?.filePathToImageRequestBody()
        val profileBody = pendingBgUrl?.filePathToImageRequestBody()
        // There are three background cases: a new file sends its body, a deletion sends
        // EmptyRequestBody, and no change sends null.
        val backgroundBody = when {
            bgChanged && profileBody == null -> EmptyRequestBody()
            else -> profileBody
        }
        // null means the setting is left alone. For example, loaded false with the switch now on
        // sends true, and the switch back at false sends null.
        val notification: Boolean? = if (switchNotificationSetting.isChecked != notificationEnabled) switchNotificationSetting.isChecked else null
        return chatInteractor.editChatRoom(room.id, newName, iconBody, backgroundBody, notification).toSingle()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data or extras gives a null userId, which matches no member.
                val userId: Long? = data?.extras?.getLong("user_id")
                room.members.find { userId != null && it.id == userId }?.let {
                    selectedMember = it
                }
                if (selectedMember != null) {
                    openReport()
                }
            }
        } else if (requestCode == REQUEST_REPORT) {
            if (resultCode == Activity.RESULT_OK) {
                needsRefresh = true
            }
        }

        // Every result is forwarded. mediaChooser exists only between pickMedia and the delivery
        // of its result.
        mediaChooser?.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkBanWord(word: String): Boolean {

        return word.isBanWord(dataStore, getString(R.string.common_text_ban_word))
    }

    companion object {
        /**
         * Request codes told apart in onActivityResult. Neither is used by ImagePicker itself.
         */
        private const val REQUEST_SELECT = 666
        private const val REQUEST_REPORT = 555
        fun start(context: Context, room: ChatRoom) {
            // Serialises the room into the "room" extra that onCreate parses back.
            context.startActivity(Intent(context, ChatDetailActivity::class.java).putExtra("room", room.toJson()))
        }
    }
}
