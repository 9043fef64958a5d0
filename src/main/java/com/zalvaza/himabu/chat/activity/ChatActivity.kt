/*
 * Runs one chat room screen: the launching intent's room id selects a ChatRoom, whose messages are
 * read from the local store into a reversed RecyclerView and redrawn whenever the store reports a
 * change for that room. While the screen is resumed, a runnable on the list view polls for newer
 * messages, and each send pauses that polling until its request ends. Sending text, images, GIFs
 * and stickers, group and one-to-one calls, reporting, blocking and leaving all go through the
 * chat repository on the IO scheduler and report back on the main thread. A verification check can
 * replace the input area with a block panel, and the banner ad shows only while input is not
 * blocked. Most Rx subscriptions go through addDisposable, but the room message subscription is
 * held and disposed by hand.
 */
package com.zalvaza.himabu.chat.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.recyclerview.dataChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.api.response.GetPhoneStatusResponse
import com.zalvaza.himabu.call.CallInfo
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.chat.MessageAdapter
import com.zalvaza.himabu.chat.fragment.ChatInputFragment
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.event.AttachmentViewedEvent
import com.zalvaza.himabu.event.ChatOpenedEvent
import com.zalvaza.himabu.format.isBanWord as containsByWord
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.ChatRoomDraft
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.Message
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.ui.toolbar.depthAndColor
import com.zalvaza.himabu.util.SoundPlayer
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledItemClick as onClick
import jp.bralevio.android.utils.view.onThrottledClick as onSingleClick
import kotlinx.android.synthetic.main.activity_chat.*
import app.imageloader.ignoreResult
import app.qr.util.TimeUtils
import de.greenrobot.event.EventBus
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * One activity instance serves exactly one room, fixed by the "room_id" extra in onCreate. It
 * receives row events from MessageAdapter through the Callbacks interface and menu picks from
 * BottomSheetMenuDialog through OnActionSelectedListener.
 */
class ChatActivity : SnsLoginActivity(),
        MessageAdapter.Callbacks,
        BottomSheetMenuDialog.OnActionSelectedListener {

    /**
     * Each state that blocks the input area, with the drawable and texts shown in its place;
     * showInputBlockStatus reads these four values, and an actionRes of 0 means no action button
     * is shown.
     */
    private enum class InputBlockStatus(
            @DrawableRes val imageRes: Int,
            @StringRes val titleRes: Int,
            @StringRes val messageRes: Int,
            @StringRes val actionRes: Int) {

        /**
         * Entered when the id card check is required and idCardCheckNavigator is not yet checking;
         * its button starts the check through onInputBlockAction.
         */
        IdCardCheckRequired(R.drawable.img_id_card_check_status_success,
                R.string.id_card_check_chat_required_title,
                R.string.id_card_check_chat_required_message_required,
                R.string.id_card_check_verify),

        /**
         * The same title as IdCardCheckRequired but with the "checking" message; actionRes is 0,
         * so the button is hidden and onInputBlockAction does nothing for it.
         */
        IdCardCheckChecking(R.drawable.img_id_card_check_status_checking,
                R.string.id_card_check_chat_required_title,
                R.string.id_card_check_chat_required_message_checking,
                0),

        /**
         * Chosen only when no id card check is needed; its button opens phone number verification
         * with the PHONE_NUMBER_CHECK request code.
         */
        PhoneNumberCheck(R.drawable.img_call_checked,
                R.string.phone_number_check_chat_required_title,
                R.string.phone_number_check_chat_required_message,
                R.string.phone_number_check_verify);
    }

    companion object {

        /**
         * Reports the room of the chat screen that is currently resumed; it returns 0 between
         * onPause and the next onResume, or when no chat screen has been resumed yet.
         */
        fun currentRoomId() = lastOpenedRoomId

        /**
         * Starts the screen without waiting for a result; use createIntent with
         * startActivityForResult when one is needed.
         */
        fun start(context: Context, roomId: Long) {
            context.startActivity(createIntent(context, roomId))
        }

        /**
         * The id goes in the "room_id" extra, which onCreate reads with a default of 0 and treats
         * 0 as a missing room, so callers must pass a real, non-zero id.
         */
        fun createIntent(context: Context, roomId: Long): Intent {
            return Intent(context, ChatActivity::class.java)
                    .putExtra("room_id", roomId)
        }

        /**
         * Shared by all instances in the process: written in onResume and reset to 0 in onPause.
         */
        private var lastOpenedRoomId: Long = 0
        /**
         * Bounds, in seconds, used by refreshInterval when random polling is switched on.
         */
        private val randomDelayRange = 4..7
        /**
         * Minimum gap between two showings of the media notice in showMediaCheckedAlertOrPick.
         */
        private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1L)
    }

    /**
     * Set from the intent in onCreate; reset to 0 when the room cannot be resolved, which makes
     * onCreateOptionsMenu skip building the menu.
     */
    private var roomId: Long = 0
    /**
     * Assigned in onCreate and replaced on every reloadMessages; any method reading it before
     * onCreate has assigned it throws.
     */
    private lateinit var room: ChatRoom
    /**
     * Only set for one-to-one rooms; stays null in group rooms, where selectedMember is used for
     * reporting instead.
     */
    private var friend: Friend? = null
    private lateinit var user: User

    /**
     * True while a single message or a batch of images is being sent, so onResume does not restart
     * polling in the middle of a send; cleared in doFinally.
     */
    private var sending = false
    /**
     * Held only between opening the picker and its result, so onActivityResult can forward picker
     * results to it.
     */
    private var imagePicker: ImagePicker? = null
    /**
     * Id of the oldest message for which older history was last requested; loadMoreMessages
     * compares against it so the same page is not requested twice.
     */
    private var lastMessageId: Long = 0
    /**
     * Group member picked in the member screen for a report; read by openReport and
     * offerBlockAfterReport.
     */
    private var selectedMember: Friend? = null
    /**
     * Set when the report screen returns RESULT_OK; onResume then offers blocking the reported
     * member and clears it.
     */
    private var reportPending = false

    private var inputFragment: ChatInputFragment? = null
    /**
     * Kept apart from addDisposable so it can be disposed explicitly in leaveRoom and onDestroy.
     */
    private var messageSubscription: Disposable? = null

    private val chat: ChatEntryManager by inject()
    private val device: DeviceInfo by inject()
    private val chatInteractor: ChatRoomRepository by inject()
    private val dataStore: RealmDataStore by inject()
    private val fileStore: FileManager by inject()
    private val callManager: CallManager by inject()
    private val effectSoundsManager: SoundPlayer by inject()
    private val idCardCheckNavigator: IdCardCheckManager by inject()
    private val featureMaintenanceManager: FeatureGate by inject()
    private val adsManager: AdManager by inject()
    private val verifiedBadgeHelper by lazyNone { VerifiedBadgeHelper(this) }

    /**
     * Number of recent messages reloadMessages reads from the store; loadMoreMessages raises it by
     * 50 on every call.
     */
    private var messageLimit = 50

    /**
     * Built from the room and current user at first access; account.currentUser!! throws if no
     * user is signed in. reloadMessages keeps its room in step afterwards.
     */
    private val chatAdapter by lazyNone {
        MessageAdapter(
                get<StickerDownloader>(),
                imageLoader,
                get<AppPreferences>(),
                fileStore,
                account.currentUser!!,
                room,
                this
        )
    }

    // Polling interval in milliseconds, randomized when the preference asks for it
    private val refreshInterval by lazyNone {
        val seconds =
                if (prefs.useRandomMessageRefreshRate) {
                    val range = randomDelayRange
                    // nextInt(last - first) returns 0 until 3 exclusive, so with the range 4..7
                    // the result is 4, 5 or 6 seconds, which then becomes 4000 to 6000
                    // milliseconds.
                    range.first + Random.nextInt(range.last - range.first)
                } else {
                    // Fixed 6 seconds when randomization is off.
                    6
                }
        TimeUnit.SECONDS.toMillis(seconds.toLong())
    }

    /**
     * Polls once, then reposts itself on the list view, so polling continues until scheduleRefresh
     * removes it from the view's queue.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshMessages()

            // The interval is read again on every run, so the same value is used for all polls of
            // this screen.
            recycleView.postDelayed(this, refreshInterval)
        }
    }

    private fun setupRecyclerView() {
        // With reverseLayout, position 0 is drawn at the bottom, so the adapter's first messages
        // appear nearest the input and its last position sits at the top of the list.
        val layoutManager = LinearLayoutManager(this)
                .apply { reverseLayout = true }

        recycleView.layoutManager = layoutManager
        recycleView.setHasFixedSize(true)
        recycleView.adapter = chatAdapter
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Load older messages once the oldest loaded one comes into view
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1) {
                    loadMoreMessages()
                }
            }
        })

        // Toggles the empty view from adapter change events: itemCount 0 shows it, anything else
        // hides it. Errors are ignored.
        addDisposable(
                chatAdapter.dataChanges()
                        .map { it.itemCount == 0 }
                        .subscribe({ isEmpty ->
                                       emptyLayout.visibility = if (!isEmpty) View.INVISIBLE else View.VISIBLE
                                   }, {})
        )
    }

    /**
     * Stops polling and the store subscription first so no reload or fetch runs against the room
     * while it is being removed.
     */
    private fun leaveRoom() {
        scheduleRefresh(false)

        messageSubscription?.dispose()
        messageSubscription = null

        // subscribeOn can sit anywhere in an RxJava chain and still moves the source onto the IO
        // scheduler, while observeOn brings the result back to the main thread for finish or the
        // dialog.
        addDisposable(
                chatInteractor.removeChatRoom(roomId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { finish() },
                                {
                                    // On failure the screen stays open with only an error dialog,
                                    // and polling and the message subscription stay stopped.
                                    AlertDialog.Builder(this).run {
                                        setTitle(R.string.error_try_again)
                                        setPositiveButton(R.string.common_got_it, null)
                                        create()
                                    }.show()
                                }
                        )
        )
    }

    /**
     * Extends the visible history: raises the limit, then either fetches the page before the
     * oldest stored message and reloads once it arrives, or reloads straight away. For example, if
     * the oldest stored id is 812 and lastMessageId is already 812, nothing is fetched and only
     * the larger limit is applied.
     */
    internal fun loadMoreMessages() {
        val oldestMessage = dataStore.findFirstMessage(roomId, true)

        messageLimit += 50

        // No fetch happens when the store holds no message for the room or when this oldest id was
        // already requested.
        if (oldestMessage != null && lastMessageId != oldestMessage.id) {
            lastMessageId = oldestMessage.id

            addDisposable(
                    chatInteractor.fetchMessages(roomId, null, lastMessageId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                           // The fetch error handler is empty, so a failed page
                                           // request leaves the list as it was.
                                           reloadMessages()
                                       }, {})
            )
        } else {
            reloadMessages()
        }
    }

    /**
     * Logged only after a group or individual call has been started successfully.
     */
    private fun logCallEvent() {
        analytics.trackEvent("chat_called")
    }

    /**
     * Requests messages newer than getLatestMessageId on the IO scheduler; the result and any
     * error are not used here.
     */
    private fun refreshMessages() {
        addDisposable(
                chatInteractor.fetchMessages(roomId, getLatestMessageId()).run {
                    subscribeOn(Schedulers.io())
                            .subscribe({}, {})
                }
        )
    }

    /**
     * Rebuilds the whole list from the store: reads up to messageLimit recent messages, reports
     * the first one found with isSent through markAsRead, refreshes the room record, then replaces
     * all adapter items.
     */
    private fun reloadMessages() {
        val messages = dataStore.findRecentMessages(roomId, messageLimit.toLong())
        messages.find { it.isSent }?.let { markAsRead(it.id) }

        // A null room here means the room can no longer be found, so the screen closes with the
        // same message as in onCreate.
        val room = dataStore.createWithValues(ChatRoom::class.java, hashMapOf("id" to roomId))

        if (room == null) {
            showErrorAndFinish(R.string.chat_no_chat_room)
            return
        }

        this.room = room

        chatAdapter.room = this.room

        // Clearing before addAll makes the store the single source for the list; rows are never
        // merged with earlier content.
        chatAdapter.messages.run {
            clear()
            addAll(messages)
        }

        chatAdapter.notifyDataSetChanged()
    }

    /**
     * Reports the picked member in a group or the friend in a one-to-one room; with neither
     * available nothing opens. A RESULT_OK on REPORT_ROOM later sets reportPending.
     */
    private fun openReport() {
        val member = if (room.isGroup) selectedMember else friend

        if (member != null) {
            val intent = Intent(this, ReportActivity::class.java).apply {
                putExtra("type", 222)
                putExtra("chat_room", room.toJson())
                putExtra("user", member.toJson())
            }

            startActivityForResult(intent, RequestCode.REPORT_ROOM.code)
        }
    }

    /**
     * Stores the input text as a ChatRoomDraft keyed by the room id; nothing is saved when the
     * input fragment is missing or returns null.
     */
    private fun saveDraft() {
        val text = inputFragment?.getMessageText()

        if (text != null) {
            dataStore.save(
                    ChatRoomDraft().apply {
                        id = roomId
                        this.text = text
                    }
            )
        }
    }

    private fun openCallScreen() {
        startActivity(Intent(this, CallActivity::class.java))
    }

    /**
     * The callback clears imagePicker before sending, so a later onActivityResult no longer
     * reaches this picker.
     */
    private fun openImagePicker() {
        imagePicker = ImagePicker(this, device, fileStore) { result ->
            imagePicker = null

            sendImages(result.imagePaths)
        }.apply { pickImages(4) }
    }

    /**
     * The label is "delete" for the owner of a group or for any one-to-one room and "leave"
     * otherwise; the same text fills the dialog title and the confirm button.
     */
    private fun confirmLeaveRoom() {
        val title = getString(
                when {
                    room.ownerId == user.id || !room.isGroup -> R.string.common_delete
                    else -> R.string.chat_leave_room
                }
        )

        AlertDialog.Builder(this).run {
            setTitle(getString(R.string.chat_alert_leave_room, title))
            setPositiveButton(title) { _, _ -> leaveRoom() }
            setNegativeButton(R.string.common_cancel, null)

            create()
        }.show()
    }

    /**
     * Shown by canSendMedia when hasEnoughMessages fails.
     */
    private fun showMediaLimitAlert() {
        addDisposable(
                RxAlertDialog(
                        this,
                        messageRes = R.string.chat_media_limit_send,
                        positiveRes = R.string.common_ok,
                        cancelable = true
                )
                        .toSingle()
                        .subscribe({}, {})
        )
    }

    /**
     * filter { it } passes only the positive choice, so only confirming opens the VIP screen;
     * cancel completes without action.
     */
    private fun showVipAlert() {
        addDisposable(
                RxAlertDialog(
                        this,
                        messageRes = R.string.vip_alert_chat_send_image,
                        positiveRes = R.string.vip_become_vip_short,
                        negativeRes = R.string.common_cancel
                )
                        .toSingle()
                        .filter { it }
                        .subscribe(
                                { navigator.openVip() },
                                {}
                        )
        )
    }

    // Shows the media notice at most once a day before opening the picker
    private fun showMediaCheckedAlertOrPick() {
        // Example: if the notice was last shown 25 hours ago the dialog appears and the picker
        // opens after it; at 23 hours the picker opens at once.
        if (TimeUtils.currentMillis() - prefs.lastSentImagesCheckedAlertShowTimeMillis > ONE_DAY_MILLIS) {
            addDisposable(
                    RxAlertDialog(
                            this,
                            messageRes = R.string.chat_media_checked_alert,
                            positiveRes = R.string.common_ok
                    )
                            .toSingle()
                            .subscribe({ openImagePicker() }, {})
            )

            // The time is stored as soon as the dialog is shown, not when it is confirmed, so
            // dismissing it still counts as a showing.
            prefs.lastSentImagesCheckedAlertShowTimeMillis = TimeUtils.currentMillis()
        } else {
            openImagePicker()
        }
    }

    /**
     * The ad is loaded only when input is not blocked; a blocked state clears the ad area.
     */
    private fun updateInputBlockStatus() {
        val blockStatus = getInputBlockStatus()

        showInputBlockStatus(blockStatus)

        updateAd(blockStatus == null)
    }

    /**
     * Refreshes toolbar, verified badge, title and background from the current room and friend;
     * called on every onResume.
     */
    private fun bindRoom() {
        depthAndColor(toolbar)

        imageVerifiedIndicator.run {
            // Only one-to-one rooms show the badge, since friend is null in groups.
            visibility = if (friend != null && friend!!.idVerified) View.VISIBLE else View.GONE

            setOnClickListener {
                verifiedBadgeHelper.showDescription()
            }
        }

        supportActionBar?.run {
            title =
                    when {
                        // Groups use the room name and one-to-one rooms the friend's nickname; a
                        // null either way gives an empty title.
                        room.isGroup -> room.name
                        else -> friend?.nickname
                    } ?: ""
        }

        // A null or empty background clears any image the loader had put in the view.
        if (room.background.isNullOrEmpty()) {
            imageLoader.clear(backgroundImageView)
        } else {
            imageLoader.loadUrl(
                    backgroundImageView,
                    room.background
            )
        }
    }

    /**
     * Runs from onResume after a successful report; clears the flag first so the offer appears
     * once. The !! requires selectedMember in groups and friend in one-to-one rooms.
     */
    private fun offerBlockAfterReport() {
        reportPending = false

        val member = if (room.isGroup) selectedMember!! else friend!!

        showBlockDialog(member.id) {
            // A blocked friend ends a one-to-one chat, so the screen closes; in a group it stays
            // open.
            if (!room.isGroup) finish()
        }
    }

    /**
     * Confirming calls leaveChatRoom with the friend's id and the room id and closes the screen on
     * success; an error is shown through showError and the screen stays.
     */
    private fun confirmBlockFriend() {
        AlertDialog.Builder(this).run {
            setTitle(getString(R.string.common_block_alert_message, friend!!.nickname.orEmpty()))
            setPositiveButton(R.string.common_yes) { _, _ ->
                addDisposable(
                        chatInteractor.leaveChatRoom(friend!!.id, room.id)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(
                                        { finish() },
                                        { e -> this@ChatActivity.showError(e) }
                                )
                )
            }
            setNegativeButton(R.string.common_no, null)
            create()
        }.show()
    }

    /**
     * Two gates in order. A one-to-one room needs a VIP user or at least 20 followers, so 19
     * followers without VIP shows the VIP alert; groups skip this. Then the room must pass
     * hasEnoughMessages.
     */
    private fun canSendMedia(): Boolean {
        val user = account.currentUser!!

        return if (!room.isGroup && !user.vip && user.followersCount < 20) {
            showVipAlert()
            false
        } else if (!hasEnoughMessages()) {
            showMediaLimitAlert()
            false
        } else {
            true
        }
    }

    /**
     * Asks the server for the room; success needs no handling here, and a failure closes the
     * screen with the missing-room message.
     */
    private fun fetchRoom() {
        addDisposable(
                chatInteractor.fetchChatRoom(roomId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                {},
                                { showErrorAndFinish(R.string.chat_no_chat_room) }
                        )
        )
    }

    /**
     * The media notice and picker are reached only when the media permissions are granted.
     */
    private fun requestMediaPermission() {
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) {
            if (it) showMediaCheckedAlertOrPick()
        }
    }

    /**
     * Flow: check that a call may start, post a CALL message, start the conference call for the id
     * in that message's response, then open the call screen. Any failure, including the check,
     * ends in the call_fail dialog.
     */
    private fun startGroupCall() {
        scheduleRefresh(false)

        addDisposable(
                Single.just(callManager.canStartCall())
                        .flatMapMaybe { canCall ->
                            if (canCall) {
                                chatInteractor.sendMessage(roomId,
                                        dataStore.findFirstMessage(roomId, false), Message.Type.CALL
                                )
                            } else {
                                // Thrown inside flatMapMaybe, this becomes an error of the chain
                                // and reaches the call_fail dialog.
                                throw IllegalStateException("Check failed.")
                            }
                        }
                        .flatMap { response ->
                            val userId = account.currentUser!!.id
                            // The user starting a group call is always marked as owner.
                            val callInfo = CallInfo(
                                    isOwner = true,
                                    roomName = room.name
                            )

                            callManager.startConferenceCall2(
                                    response.conferenceCall!!.id,
                                    userId,
                                    callInfo
                            )
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                {
                                    openCallScreen()
                                    logCallEvent()
                                },
                                {
                                    AlertDialog.Builder(this).run {
                                        setTitle(R.string.call_fail)
                                        setPositiveButton(R.string.common_got_it, null)
                                        create()
                                    }.show()
                                }
                        )
        )
    }

    /**
     * Flow: check the call may start, ask the server for the friend's phone status, post an
     * INDIVIDUAL_CALL message, start the outgoing call with the server from that message's
     * response, then open the call screen.
     */
    private fun startIndividualCall() {
        scheduleRefresh(false)

        // Written inside the chain before the status error is thrown, so the error handler can
        // tell a disabled opponent apart from every other failure.
        var callOpponentDisabled = false
        addDisposable(
                Single.just(callManager.canStartCall())
                        .doOnSuccess { check(it) }
                        .flatMap { api.getCallStatus(friend!!.id) }
                        .doOnSuccess { response ->
                            if (response.connectionStatus !=
                                    GetPhoneStatusResponse.ConnectionStatus.OK) {
                                callOpponentDisabled = true

                                // Throwing in doOnSuccess turns the status result into an error of
                                // the chain, so no message is sent.
                                throw IllegalStateException("Phone is disabled.")
                            }
                        }
                        .flatMapMaybe {
                            // If this Maybe completes empty, flatMapSingleElement emits nothing
                            // and the subscriber gets neither success nor error, so no screen or
                            // dialog appears.
                            chatInteractor.sendMessage(roomId,
                                    dataStore.findFirstMessage(roomId, false),
                                    Message.Type.INDIVIDUAL_CALL
                            )
                        }
                        .flatMapSingleElement { response ->
                            callManager.startOutgoingCall(
                                    response.conferenceCall!!.id,
                                    response.conferenceCall!!.server!!,
                                    friend!!.id,
                                    account.currentUser!!.id
                            )
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                {
                                    openCallScreen()
                                    logCallEvent()
                                },
                                {
                                    AlertDialog.Builder(this).run {
                                        setTitle(
                                                if (callOpponentDisabled) {
                                                    R.string.call_opponent_disabled
                                                } else {
                                                    R.string.call_fail
                                                }
                                        )
                                        setPositiveButton(R.string.common_got_it, null)
                                        create()
                                    }.show()
                                }
                        )
        )
    }

    /**
     * The id card check takes precedence: when both checks apply, only an id card status is
     * returned; null means input is open.
     */
    private fun getInputBlockStatus(): InputBlockStatus? {
        val idCardCheckRequired = chat.shouldPromptIdCardCheck(room, idCardCheckNavigator)
        val phoneNumberCheckRequired = chat.shouldShowVerificationBanner(room)

        return when {
            idCardCheckRequired -> {
                if (idCardCheckNavigator.isChecking) InputBlockStatus.IdCardCheckChecking
                else InputBlockStatus.IdCardCheckRequired
            }

            phoneNumberCheckRequired -> InputBlockStatus.PhoneNumberCheck

            else -> null
        }
    }

    // In group rooms a conference call that is no longer shown is marked inactive
    private fun getLatestMessageId(): Long? {
        // Starts from the message returned by findFirstMessage(roomId, false); in a group an
        // active call message that is still in the list takes its place.
        var id = dataStore.findFirstMessage(roomId, false)?.id

        if (room.isGroup) {
            val lastConferenceCall = dataStore.findActiveCallMessage(roomId)
            if (lastConferenceCall != null) {
                // Reads the adapter's current items, so the result depends on what reloadMessages
                // last loaded.
                val messageIds = (recycleView.adapter as MessageAdapter).messages
                        .map { it.id }

                if (!messageIds.contains(lastConferenceCall.id)) {
                    lastConferenceCall.conferenceCall?.active = false
                    dataStore.save(lastConferenceCall)
                } else {
                    id = lastConferenceCall.id
                }
            }
        }

        return id
    }

    private fun hasEnoughMessages(): Boolean {
        // countRoomMessages returns the room total and the count sent by this user, in that order.
        val (roomCount, myCount) = dataStore.countRoomMessages(roomId, user.id)
        val opponentCount = roomCount - myCount

        // Needs at least 5 messages in the room, at least 1 of them own and 1 from the other
        // side. For example, 4 against 1 passes, while 2 against 2 and 6 against 0 fail.
        return roomCount >= 5 && myCount >= 1 && opponentCount >= 1
    }

    /**
     * The layout must hold a ChatInputFragment under R.id.inputFragment; any other fragment there
     * makes this cast throw.
     */
    private fun setupInputFragment() {
        inputFragment =
                (supportFragmentManager.findFragmentById(R.id.inputFragment) as ChatInputFragment)
                        .apply {
                            setup(this@ChatActivity.roomId, this@ChatActivity.recycleView,
                                    this@ChatActivity.previewTextSizeLayout, this@ChatActivity.previewTextSize)
                        }
    }

    private fun setupEmptyView() {
        // Picks one of the three title, text and image sets at random each time the screen is
        // created.
        val (title, message, image) = listOf(
                Triple(R.string.chat_empty_title_1, R.string.chat_empty_description_1,
                        R.drawable.img_empty_chat_1),
                Triple(R.string.chat_empty_title_2, R.string.chat_empty_description_2,
                        R.drawable.img_empty_chat_2),
                Triple(R.string.chat_empty_title_3, R.string.chat_empty_description_3,
                        R.drawable.img_empty_chat_3)
        ).random()

        emptyTitleTextView.setText(title)
        emptyDescriptionTextView.setText(message)
        emptyImageView.setImageResource(image)
    }

    /**
     * Entry point for the input area's media button: permission is requested only after the VIP
     * and message count gates pass.
     */
    fun onMediaButtonClick() {
        if (canSendMedia()) {
            requestMediaPermission()
        }
    }

    /**
     * Only RESULT_OK is acted on for report, member pick and invite results, while picker results
     * are forwarded in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCode.REPORT_USER_SELECT.code -> onReportUserSelected(data)

                // Handled later in onResume, which Android runs after returning from the report
                // screen.
                RequestCode.REPORT_ROOM.code -> reportPending = true

                // A successful invite from a one-to-one room ends this screen.
                RequestCode.CHAT_INVITE.code -> finish()
            }
        }

        imagePicker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs only when the fragment exists and reports it did not handle the press; then the draft
     * is saved before closing.
     */
    override fun onBackPressed() {
        if (inputFragment?.handleBackPressed() == false) {
            saveDraft()
            finish()
        }
    }

    /**
     * Order matters: the room must be resolved before the message subscription and views are set
     * up, because reloadMessages, the adapter and the menu all read room.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        roomId = intent.getLongExtra("room_id", 0)

        // 0 is the default of getLongExtra, so a missing extra and an explicit 0 both end here.
        if (roomId == 0L) {
            showErrorAndFinish(R.string.chat_no_chat_room)
            return
        }

        val room = dataStore.createWithValues(ChatRoom::class.java, hashMapOf("id" to roomId))

        if (room == null) {
            roomId = 0
            showErrorAndFinish(R.string.chat_no_chat_room)
            return
        }

        this.room = room
        user = account.currentUser!!
        if (!this.room.isGroup) friend = this.room.friend

        // A one-to-one room without a friend record cannot be shown and closes the screen.
        if (!this.room.isGroup && friend == null) {
            showErrorAndFinish(R.string.chat_no_chat_room)
            return
        }

        EventBus.getDefault().post(ChatOpenedEvent())

        // Every store change for this room triggers a full reloadMessages on the main thread.
        messageSubscription =
                dataStore.observeRoomMessages(roomId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { reloadMessages() }

        previewTextSizeLayout.visibility = View.GONE

        setupEmptyView()
        setupRecyclerView()
        setupInputFragment()
        fetchRoom()
    }

    /**
     * Builds the call button and the "more" sheet; with roomId 0 no menu is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (roomId == 0L) {
            return true
        }

        menuInflater.inflate(R.menu.menu_chat, menu)

        menu.findItem(R.id.action_call)
                .onClick {
                    // The call flow runs only when the Call feature is enabled, the voice
                    // permissions are granted and hasEnoughMessages passes; otherwise a limit
                    // dialog is shown or nothing happens.
                    featureMaintenanceManager.runIfEnabled(this, FeatureGate.Feature.Call) {
                        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.CALL_VOICE) {
                            if (!it) {
                                return@requestPermissions
                            }

                            if (!hasEnoughMessages()) {
                                AlertDialog.Builder(this).run {
                                    setTitle(R.string.chat_call_limit)
                                    setPositiveButton(R.string.common_ok, null)
                                    create()
                                }.show()
                            } else {
                                val message = if (room.isGroup) {
                                    getString(R.string.call_alert_make_group_call)
                                } else {
                                    getString(R.string.call_alert_make_user_call, friend?.nickname.orEmpty())
                                }

                                // Only the positive answer passes filter, and then the room type
                                // decides between a group and a one-to-one call.
                                RxAlertDialog(
                                        this,
                                        message,
                                        null,
                                        getString(R.string.call_make_call),
                                        getString(R.string.common_cancel)
                                )
                                        .toSingle()
                                        .filter { it }
                                        .subscribe(
                                                {
                                                    if (room.isGroup) {
                                                        startGroupCall()
                                                    } else {
                                                        startIndividualCall()
                                                    }
                                                },
                                                {}
                                        )
                            }
                        }
                    }
                }

        // The sheet's entries are fixed when the menu is created: five for one-to-one rooms, and
        // for groups four plus either delete for the owner or leave for other members.
        val actions = mutableListOf<BottomSheetMenuDialog.ActionType>().also { list ->
            if (!room.isGroup) {
                list.add(BottomSheetMenuDialog.ActionType.CHAT_INVITE)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_EDIT)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_REPORT)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_BLOCK)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_LEAVE)
            } else {
                list.add(BottomSheetMenuDialog.ActionType.CHAT_GROUP_INVITE)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_GROUP_EDIT)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_GROUP_MEMBER)
                list.add(BottomSheetMenuDialog.ActionType.CHAT_GROUP_REPORT)
                list.add(
                        if (room.ownerId == user.id) {
                            BottomSheetMenuDialog.ActionType.CHAT_GROUP_DELETE
                        } else {
                            BottomSheetMenuDialog.ActionType.CHAT_GROUP_LEAVE
                        }
                )
            }
        }

        // The list built above is reused for every opening of the sheet until the menu is rebuilt.
        menu.findItem(R.id.action_more)
                .onClick {
                    BottomSheetMenuDialog.showInActivity(this, actions)
                }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Disposed by hand because this subscription was not registered with addDisposable.
     */
    override fun onDestroy() {
        messageSubscription?.dispose()
        messageSubscription = null

        super.onDestroy()
    }

    /**
     * Polling stops whenever the screen leaves the foreground, and currentRoomId reports 0 until
     * the next onResume.
     */
    override fun onPause() {
        super.onPause()

        scheduleRefresh(false)

        lastOpenedRoomId = 0
    }

    /**
     * Reloads the list, binds the room and starts polling at once unless a send is running; then
     * dismisses this room's notification, offers a pending block and refreshes the input block
     * state.
     */
    override fun onResume() {
        super.onResume()

        reloadMessages()
        bindRoom()
        if (!sending) {
            // delayed = false posts the first poll right away instead of waiting one interval.
            scheduleRefresh(true, false)
        }

        lastOpenedRoomId = roomId

        // The room is marked as open just before this, so the room's notification is dismissed
        // after that.
        notificationCreator.dismissChatNotification(this@ChatActivity, roomId)

        if (reportPending) {
            offerBlockAfterReport()
        }

        // The block state is shown at once from current data and again after verification state
        // has loaded; a load error keeps the first result.
        addDisposable(
                chat.loadVerificationState()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { updateInputBlockStatus() },
                                {}
                        )
        )

        updateInputBlockStatus()
    }

    /**
     * Up navigation saves the draft like back does, but without asking the input fragment first.
     */
    override fun onSupportNavigateUp(): Boolean {
        saveDraft()

        return super.onSupportNavigateUp()
    }

    /**
     * Removes the message row matching the id from the local store; the store observer then
     * reloads the list.
     */
    private fun deleteMessage(_message: Message) {
        dataStore.deleteWhere(Message::class.java, hashMapOf("id" to _message.id))
    }

    /**
     * Joins an existing conference call from its message; the user counts as owner only when they
     * posted that message. Messages without conferenceCall are ignored.
     */
    private fun joinGroupCall(_message: Message) {
        val conferenceCall = _message.conferenceCall

        if (conferenceCall != null) {
            val callInfo = CallInfo(
                    isOwner = _message.userId == user.id,
                    roomName = room.name
            )

            addDisposable(
                    callManager
                            .startConferenceCall2(conferenceCall.id, user.id, callInfo)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    { openCallScreen() },
                                    {
                                        AlertDialog.Builder(this).run {
                                            setTitle(R.string.call_fail_join)
                                            setPositiveButton(R.string.common_got_it, null)
                                            create()
                                        }.show()
                                    }
                            )
            )
        }
    }

    /**
     * Needs both the call id and its server; the message author is passed as the calling side and
     * the current user as the receiver. No call screen is opened here on success.
     */
    private fun joinIndividualCall(_message: Message) {
        val conferenceCallId = _message.conferenceCall?.id
        val conferenceCallServer = _message.conferenceCall?.server

        if (conferenceCallId != null && conferenceCallServer != null) {
            addDisposable(
                    callManager
                            .startIncomingCall(conferenceCallId, conferenceCallServer,
                                    _message.userId, account.currentUser!!.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    {},
                                    {
                                        AlertDialog.Builder(this).run {
                                            setTitle(R.string.call_fail_join)
                                            setPositiveButton(R.string.common_got_it, null)
                                            create()
                                        }.show()
                                    }
                            )
            )
        }
    }

    /**
     * The failed local copy is deleted before resending, so the new send replaces it; types other
     * than those listed are only deleted.
     */
    private fun resendMessage(_message: Message) {
        deleteMessage(_message)

        when (_message.type) {
            // A null text is resent as an empty string with the stored font size.
            Message.Type.TEXT -> sendText(_message.text ?: "", _message.fontSize)

            Message.Type.IMAGE,
            Message.Type.ETERNAL_IMAGE ->
                sendMessage(_message.type, attachmentUri = _message.attachment?.let { Uri.parse(it).path })

            Message.Type.GIF -> sendGif(_message.gif!!.id)

            Message.Type.STICKER -> sendSticker(_message.sticker!!.stickerPackId, _message.sticker!!.id)

            else -> Unit
        }
    }

    // The same text may be sent at most three times in a row
    private fun canSendSameText(text: String): Boolean {
        // Example: with the stored text equal to text and a count of 2, this send is allowed and
        // the count becomes 3; the next identical send is refused. A different stored text resets
        // the count to 0, so it becomes 1.
        var count = prefs.sameMessageLimitCount

        if (prefs.lastMessageText != text) {
            count = 0
        }

        val isSameText = count < 3

        if (isSameText) {
            prefs.sameMessageLimitCount = count + 1
        }

        return isSameText
    }

    /**
     * A text passing the ban-word check still fails when canSendSameText refuses it, which shows
     * the same-text dialog; a banned word returns false without a dialog here.
     */
    private fun validateText(text: String): Boolean {
        val isBannedWord = text.containsByWord(dataStore, getString(R.string.common_text_ban_word))

        return if (!isBannedWord) {
            if (!canSendSameText(text)) {
                AlertDialog.Builder(this).run {
                    setTitle(R.string.common_text_same_text)
                    setPositiveButton(R.string.common_got_it, null)
                    create()
                }.show()
                false
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * An empty list returns before touching sending or polling.
     */
    private fun sendImages(items: List<String>) {
        if (items.isEmpty()) {
            return
        }

        sending = true

        scheduleRefresh(false)

        // With the auto-delete setting on, images go as IMAGE; otherwise as ETERNAL_IMAGE.
        val messageType =
                if (prefs.messageImageAutoDeleteSettingEnabled)
                    Message.Type.IMAGE
                else
                    Message.Type.ETERNAL_IMAGE

        // flatMap sends every path without waiting for the others and plays the sound once per
        // successful send; the first error ends the stream.
        addDisposable(
                Observable
                        .fromIterable(items)
                        .flatMap {
                            chatInteractor.sendMessage(roomId,
                                    dataStore.findFirstMessage(roomId, false), messageType, path = it)
                                    .toObservable()
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doFinally {
                            // Runs once after all sends complete or the stream errors, restarting
                            // polling after one interval.
                            sending = false
                            scheduleRefresh(true)
                        }
                        .subscribe(
                                { effectSoundsManager.play(SoundPlayer.SoundEffect.SendMessage) },
                                {}
                        )
        )
    }

    /**
     * Sends the read receipt for the given message id on IO; its result and errors are not used.
     */
    private fun markAsRead(id: Long) {
        addDisposable(
                api.readMessage(roomId, id).run {
                    subscribeOn(Schedulers.io())
                            .subscribe({}, {})
                }
        )
    }

    /**
     * Matches the "user_id" extra against the room members; a missing extra or unknown id leaves
     * selectedMember null and nothing opens.
     */
    private fun onReportUserSelected(data: Intent?) {
        selectedMember = room.members.find { it.id == data?.extras?.getLong("user_id") }

        if (selectedMember != null) {
            openReport()
        }
    }

    /**
     * Offers delete or resend for a message whose send failed; the order of items matches the
     * which indices below.
     */
    override fun onFailedMessageClick(item: Message) {
        val items = arrayOf(
                getString(R.string.common_delete),
                getString(R.string.chat_resend)
        )

        AlertDialog.Builder(this).run {
            setItems(items) { _, which ->
                when (which) {
                    0 -> deleteMessage(item)

                    1 -> resendMessage(item)
                }
            }
            setNegativeButton(R.string.common_cancel, null)

            create()
        }.show()
    }

    /**
     * Requires voice permissions. INDIVIDUAL_CALL messages join a one-to-one call; every other
     * type is handled as a group call, whose conferenceCall must be present because of the !!.
     */
    override fun onCallMessageClick(item: Message) {
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.CALL_VOICE) {
            if (!it) {
                return@requestPermissions
            }

            if (item.type == Message.Type.INDIVIDUAL_CALL) {
                joinIndividualCall(item)
            } else {
                // A full conference shows the call_fail_full dialog instead of joining.
                if (item.conferenceCall!!.isFull) {
                    AlertDialog.Builder(this).run {
                        setTitle(R.string.call_fail_full)
                        setPositiveButton(R.string.common_got_it, null)
                        create()
                    }.show()
                } else {
                    joinGroupCall(item)
                }
            }
        }
    }

    /**
     * The sheet has a single copy entry; a message with null text copies nothing.
     */
    override fun onTextMessageLongClick(item: Message) {
        AlertDialog.Builder(this).run {
            setItems(arrayOf(getString(R.string.post_copy_text))) { _, _ ->
                item.text?.let { copyToClipboard(this@ChatActivity, it) }
            }
            setNegativeButton(R.string.common_cancel, null)
            create()
        }.show()
    }

    /**
     * Toast first, then finish; callers return right after, since the activity is still running
     * its current method.
     */
    private fun showErrorAndFinish(messageId: Int) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show()

        finish()
    }

    /**
     * Puts the text on the system clipboard as plain text labelled "text" and confirms with a
     * dialog.
     */
    private fun copyToClipboard(context: Context, text: String) {
        val clip = ClipData.newPlainText("text", text)
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)

        AlertDialog.Builder(context).run {
            setTitle(R.string.post_copy_text_finish)
            setPositiveButton(R.string.common_got_it, null)
            create()
        }.show()
    }

    private fun showInputBlockStatus(blockStatus: InputBlockStatus?) {
        // The input and the block panel are never both visible: null shows input, any status shows
        // the panel.
        layoutInput.visibility = if (blockStatus == null) View.VISIBLE else View.GONE

        layoutInputBlock.visibility = if (blockStatus != null) View.VISIBLE else View.GONE

        blockStatus?.let {
            imageChatInputBlockStatus.setImageResource(it.imageRes)
            textChatInputBlockStatusTitle.setText(it.titleRes)
            textChatInputBlockStatusMessage.setText(it.messageRes)

            buttonChatInputBlockAction.run {
                // An actionRes of 0 hides the button and skips setText, since 0 is not a string
                // resource.
                visibility = if (it.actionRes != 0) View.VISIBLE else View.GONE

                // The click handler is set again on each call, so it always acts on the latest
                // status.
                onSingleClick {
                    onInputBlockAction(it)
                }

                if (it.actionRes != 0) {
                    setText(it.actionRes)
                }
            }
        }
    }

    /**
     * Only the two states with a button have an action; IdCardCheckChecking falls to Unit.
     */
    private fun onInputBlockAction(blockStatus: InputBlockStatus) {
        when (blockStatus) {
            InputBlockStatus.IdCardCheckRequired -> idCardCheckNavigator.checkIdCard(this)

            InputBlockStatus.PhoneNumberCheck -> navigator.openPhoneNumberCheck(RequestCode.PHONE_NUMBER_CHECK)

            else -> Unit
        }
    }

    override fun onFriendClick(view: View, friend: Friend) =
            navigator.openProfile(friend.id)

    /**
     * Messages without an attachment are ignored.
     */
    override fun onAttachmentClick(item: Message) {
        val attachment = item.attachment

        when {
            attachment != null -> {
                // Own attachments open without the room id and send no read or viewed signal. Only
                // IMAGE, not ETERNAL_IMAGE, is reported through readAttachment and shown secure.
                if (item.userId == user.id) {
                    navigator.openImageViewer(listOf(attachment))
                } else {
                    navigator.openImageViewer(listOf(attachment), messageId = item.roomId,
                            secure = item.type == Message.Type.IMAGE)

                    if (item.type == Message.Type.IMAGE) {
                        chatInteractor.markAttachmentRead(room, item)
                                .subscribe({}, {})
                                .ignoreResult()
                    }

                    // Posted for every attachment from another user, whether IMAGE or
                    // ETERNAL_IMAGE.
                    EventBus.getDefault().post(AttachmentViewedEvent())
                }
            }
        }
    }

    /**
     * Opens a local file through its file URI as a single image.
     */
    override fun onImageFileClick(_message: Message, file: File) =
            navigator.openImageViewer(listOf(file.toURI().toString()))

    /**
     * The input is cleared only after validation passes; a refused text stays in the field.
     */
    fun sendText(text: String, fontSize: Int) {
        if (!validateText(text)) {
            return
        }

        sendMessage(Message.Type.TEXT, text = text, fontSize = fontSize)
        inputFragment?.setInputText("")
    }

    /**
     * A load error clears the ad area, so no earlier banner stays behind.
     */
    private fun updateAd(show: Boolean) {
        if (show) {
            addDisposable(
                    adsManager.loadBannerAd(this)
                            .subscribe(
                                    { view ->
                                        layoutAd.removeAllViews()
                                        layoutAd.addView(view)
                                    },
                                    { layoutAd.removeAllViews() }
                            )
            )
        } else {
            layoutAd.removeAllViews()
        }
    }

    fun sendGif(gifId: Long) {
        sendMessage(Message.Type.GIF, gifId = gifId)
        // Moves the id to the front of the recent list: removing it first keeps it from appearing
        // twice, e.g. [3, 7, 9] with 7 gives [7, 3, 9].
        prefs.recentUsedGifIdList = listOf(gifId) + (prefs.recentUsedGifIdList - gifId)
        analytics.trackEvent("chat_gif_sent")
    }

    fun sendSticker(stickerPackId: Long, stickerId: Long) {
        sendMessage(Message.Type.STICKER, stickerPackId = stickerPackId, stickerId = stickerId)
        // Same recent-list update as for GIFs, keyed by sticker id only, not by pack.
        prefs.recentUsedStickerIdList = listOf(stickerId) + (prefs.recentUsedStickerIdList - stickerId)
        analytics.trackEvent("chat_sticker_sent")
    }

    /**
     * Single send path for all non-image types: pauses polling, sends with the message from
     * findFirstMessage(roomId, false), plays the send sound on success and restarts polling one
     * interval later either way.
     */
    private fun sendMessage(
            type: Message.Type,
            text: String = "",
            fontSize: Int = 0,
            attachmentUri: String? = null,
            gifId: Long? = null,
            stickerPackId: Long? = null,
            stickerId: Long? = null
    ) {
        sending = true

        scheduleRefresh(false)

        addDisposable(
                chatInteractor.sendMessage(roomId, dataStore.findFirstMessage(roomId, false), type, text,
                        fontSize, attachmentUri, gifId, stickerPackId, stickerId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doFinally {
                            sending = false
                            scheduleRefresh(true)
                        }
                        .subscribe(
                                { effectSoundsManager.play(SoundPlayer.SoundEffect.SendMessage) },
                                {}
                        )
        )
    }

    /**
     * Always removes the queued runnable first, so at most one poll is pending; enabled = false
     * just stops polling.
     */
    private fun scheduleRefresh(enabled: Boolean, delayed: Boolean = true) {
        recycleView.removeCallbacks(refreshRunnable)

        if (enabled) {
            if (delayed) {
                recycleView.postDelayed(refreshRunnable, refreshInterval)
            } else {
                recycleView.post(refreshRunnable)
            }
        }
    }

    /**
     * Routes the bottom sheet choice; edit actions for both room types open the same detail
     * screen, and leave and delete share one confirmation.
     */
    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        when (actionType) {
            BottomSheetMenuDialog.ActionType.CHAT_INVITE -> {
                if (friend != null) {
                    // Starts a new room from a one-to-one chat: roomId 0, the friend preselected
                    // and excluded from the list; a RESULT_OK closes this screen in
                    // onActivityResult.
                    val intent = ChatInviteActivity.createIntent(this,
                            inviteMode = false,
                            roomId = 0,
                            includeUser = friend!!,
                            excludeUserIds = listOf(friend!!.id)
                    )
                    startActivityForResult(intent, RequestCode.CHAT_INVITE.code)
                }
            }

            BottomSheetMenuDialog.ActionType.CHAT_EDIT ->
                ChatDetailActivity.start(this, room)

            BottomSheetMenuDialog.ActionType.CHAT_REPORT ->
                openReport()

            BottomSheetMenuDialog.ActionType.CHAT_BLOCK ->
                confirmBlockFriend()

            BottomSheetMenuDialog.ActionType.CHAT_LEAVE,
            BottomSheetMenuDialog.ActionType.CHAT_GROUP_LEAVE,
            BottomSheetMenuDialog.ActionType.CHAT_GROUP_DELETE ->
                confirmLeaveRoom()

            // Invites into this group, excluding everyone already a member.
            BottomSheetMenuDialog.ActionType.CHAT_GROUP_INVITE ->
                ChatInviteActivity.start(this,
                        inviteMode = true,
                        roomId = room.id,
                        includeUser = null,
                        excludeUserIds = room.members.map { it.id }
                )

            BottomSheetMenuDialog.ActionType.CHAT_GROUP_EDIT ->
                ChatDetailActivity.start(this, room)

            // Opens the member list for picking only; the pick returns through REPORT_USER_SELECT
            // to onReportUserSelected and then openReport.
            BottomSheetMenuDialog.ActionType.CHAT_GROUP_REPORT ->
                startActivityForResult(
                        ChatMemberActivity.createIntent(this, room, canEdit = false, selectMode = true),
                        RequestCode.REPORT_USER_SELECT.code
                )

            // Opens the member list with editing allowed and no picking, so no result is expected.
            BottomSheetMenuDialog.ActionType.CHAT_GROUP_MEMBER ->
                ChatMemberActivity.start(this, room, canEdit = true, selectMode = false)

            else -> Unit
        }
    }
}
