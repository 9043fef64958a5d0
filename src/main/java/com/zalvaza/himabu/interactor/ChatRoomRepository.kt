/*
 * Keeps chat rooms, messages, sticker packs and GIF categories in the local Realm store in step
 * with the server. Most public methods wrap an API call in an RxJava Maybe or Completable and
 * rewrite local records in doOnSuccess or doOnComplete, so those writes happen only when the call
 * succeeds. Room creation is checked against PromptGate, and each successful creation is counted
 * per hour in AppPreferences by updateSyncState. Rooms from the server pass through
 * assignRoomOwnerAndFriend before they are saved, which fills in the local userId, ownerId and
 * friendId. sendMessage saves a local copy first, then gives it the server id or marks it as an
 * error.
 */
package com.zalvaza.himabu.interactor

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import app.media.filePathToImageRequestBody
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.custom.EmptyRequestBody
import com.zalvaza.himabu.api.error.CustomException
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.api.request.GroupChatRequest
import com.zalvaza.himabu.api.request.ReadAttachmentRequest
import com.zalvaza.himabu.api.response.GetChatRoomResponse
import com.zalvaza.himabu.api.response.GetChatRoomsResponse
import com.zalvaza.himabu.api.response.GetGifsDataResponse
import com.zalvaza.himabu.api.response.GetMessagesResponse
import com.zalvaza.himabu.api.response.GetStickerPacksResponse
import com.zalvaza.himabu.api.response.SendMessageResponse
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import com.zalvaza.himabu.event.ChatImageSentEvent
import com.zalvaza.himabu.event.SyncStateChangedEvent
import com.zalvaza.himabu.format.PromptGate
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.ChatRoomDraft
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.GifImage
import com.zalvaza.himabu.model.realm.Message
import com.zalvaza.himabu.model.realm.Sticker
import com.zalvaza.himabu.model.realm.StickerPack
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.ImagePicker
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import okhttp3.RequestBody
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * userInteractor is used only by leaveChatRoom, and stickerDownloadManager only by
 * fetchStickerPacks.
 */
class ChatRoomRepository(
        private val prefs: AppPreferences,
        private val fileStore: FileManager,
        dataStore: RealmStore<in RealmObject>,
        private val account: AccountManager,
        private val api: HimabuApi,
        private val userInteractor: AccountRepository,
        private val stickerDownloadManager: StickerDownloader) {

    /**
     * The parameter only promises to accept RealmObject values; the cast lets this class also read RealmObject
     * values from it.
     */
    @Suppress("UNCHECKED_CAST")
    private val dataStore = dataStore as RealmStore<RealmObject>

    private fun createChatRoom(user: User, jobId: Long?) : Maybe<GetChatRoomResponse> {
        // The gate check runs as soon as the method is called, not on subscription, so a refused
        // request returns an error Maybe and never reaches the API.
        val canCreateRoom = PromptGate.shouldShowPrompt(account.currentUser, prefs)
        if (!canCreateRoom) return Maybe.error(CustomException(R.string.error_over_create_chat_room))

        // The third argument is true exactly when a jobId is given. The created room is then
        // fetched and saved through fetchChatRoom, and the hourly counter is bumped only after
        // that fetch succeeds.
        return api.createChatRoom(user.id, jobId, jobId != null)
                .flatMapMaybe { fetchChatRoom(it.roomId) }
                .doOnSuccess { updateSyncState() }
    }


    /**
     * Removes the room's files, its messages, the room and its draft; the draft is looked up by
     * the room id.
     */
    private fun deleteLocalChatRoom(roomId: Long) {
        fileStore.clearChatRoom(roomId)
        dataStore.deleteWhere(Message::class.java, mapOf("roomId" to roomId))
        dataStore.deleteWhere(ChatRoom::class.java, mapOf("id" to roomId))
        dataStore.deleteWhere(ChatRoomDraft::class.java, mapOf("id" to roomId))
    }

    fun refreshChatRooms(jobId: Long) : Maybe<GetChatRoomsResponse> {
        return api.refreshChatRooms(jobId).toMaybe()
                .doOnSuccess { saveChatRoomsLocally(it) }
    }

    /**
     * observeOn moves the local deletion onto the Android main thread after the server confirms
     * the removal.
     */
    fun removeChatRoom(roomId: Long): Completable {
        return api.removeChatRoom(listOf(roomId))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    deleteLocalChatRoom(roomId)
                }
    }

    /**
     * Fixed one-hour window counter. For example, if the window started at 10:00 and it is now
     * 10:30, the window is kept and a count of 3 becomes 4. At 11:05, more than an hour has
     * passed, so the window restarts at 11:05 and the count becomes 1. A gap of exactly one hour
     * does not reset it, because the test is strictly greater.
     */
    private fun updateSyncState() {
        EventBus.getDefault().post(SyncStateChangedEvent())
        var limitHour = prefs.createChatRoomLimitHour
        var limitCount = prefs.createChatRoomHourLimitCount
        val now = TimeUtils.currentMillis()
        if (now - limitHour > TimeUnit.HOURS.toMillis(1)) {
            limitHour = now
            limitCount = 0
        }
        limitCount += 1
        prefs.createChatRoomLimitHour = limitHour
        prefs.createChatRoomHourLimitCount = limitCount
    }

    /**
     * userId is always the logged-in user. A group takes ownerId from its embedded owner and
     * leaves it unchanged if there is none. A one-to-one room is owned by the logged-in user, and
     * friendId becomes the first member with a different id; if no such member exists, friendId is
     * left as it was.
     */
    private fun assignRoomOwnerAndFriend(room: ChatRoom, user: User) {
        room.userId = user.id

        if (room.isGroup) {
            val owner = room.owner
            if (owner != null) {
                room.ownerId = owner.id
            }
        } else {
            room.ownerId = room.userId
        }

        if (!room.isGroup) {
            for (member in room.members) {
                if (member.id != user.id) {
                    room.friendId = member.id
                    break
                }
            }
        }
    }

    private fun saveChatRoomsLocally(res : GetChatRoomsResponse) {
        // The early return on an empty list means currentUser is only dereferenced when there are
        // rooms to save, and it must then be non-null.
        if (res.chatRooms.isEmpty()) return
        val user = account.currentUser!!
        for (chatRoom in res.chatRooms) {
            assignRoomOwnerAndFriend(chatRoom, user)
        }
        dataStore.saveAll(res.chatRooms)
    }

    /**
     * A room already in the local store is returned wrapped in a response without any network
     * call, and the hourly limit is not checked. Only a missing room goes through createChatRoom.
     */
    fun getOrCreateChatRoom(user: User, jobId: Long? = null): Maybe<GetChatRoomResponse> {
        val loginUser = account.currentUser!!
        val room = dataStore.findChatRoom(loginUser.id, user.id)
        if (room != null) {
            return Maybe.just(GetChatRoomResponse(chat = room))
        }
        return createChatRoom(user, jobId)
    }

    fun fetchChatRoom(roomId: Long): Maybe<GetChatRoomResponse> {
        return api.getChatRoom(roomId).toMaybe()
                .doOnSuccess {
                    // If the response has no chat, the !! throws inside doOnSuccess and the
                    // returned Maybe fails instead of saving.
                    val room = it.chat!!
                    val user = account.currentUser!!
                    assignRoomOwnerAndFriend(room, user)
                    dataStore.save(room)
                }
    }

    fun kickMember(roomId: Long, userId: Long): Completable {
        return api.kickUsersFromChatRoom(roomId, GroupChatRequest(listOf(userId)))
                .doOnComplete {
                    // Only the first member with a matching id is removed, and the loop stops
                    // right after, so it never continues over a list it has just changed.
                    val room = dataStore.createWithValues(ChatRoom::class.java, mapOf("id" to roomId)) ?: return@doOnComplete
                    for (member in room.members) {
                        if (member.id == userId) {
                            room.members.remove(member)
                            break
                        }
                    }
                    dataStore.save(room)
                }
    }

    fun createGroupChatRoom(users: List<User>, name: String, icon: RequestBody?): Maybe<GetChatRoomResponse> {

        // With exactly one user this becomes a one-to-one room, and name and icon are ignored.
        if (users.size == 1) {
            return getOrCreateChatRoom(users[0])
        }

        val canCreateRoom = PromptGate.shouldShowPrompt(account.currentUser, prefs)
        if (!canCreateRoom) return Maybe.error(CustomException(R.string.error_over_create_chat_room))

        val ids = ArrayList<Long>(users.size)

        for (user in users) {
            ids.add(user.id)
        }

        return api.createGroupChatRoom(name, ids, icon)
                .flatMapMaybe { fetchChatRoom(it.roomId) }
                .doOnSuccess { updateSyncState() }
    }

    /**
     * retry(5) resubscribes up to five times after a failure, so at most six requests are made.
     */
    fun fetchStickerPacks() : Maybe<GetStickerPacksResponse> {
        return api.getStickerPacks().toMaybe()
                .retry(5)
                .doOnSuccess {
                    // Packs named "draft" are dropped and the rest are renumbered in order. For
                    // example, [A, draft, B] is saved as A with order 0 and B with order 1. All
                    // stored packs are replaced, while cleanUnused still receives the full list,
                    // including any draft pack.
                    val removed = it.stickerPacks.filterNot { pack -> pack.name == "draft" }
                    removed.forEachIndexed { index, pack -> pack.order = index }
                    dataStore.deleteAll(StickerPack::class.java)
                    dataStore.saveAll(removed)
                    stickerDownloadManager.cleanUnused(it.stickerPacks)
                }
    }

    fun inviteMembers(roomId: Long, users: List<User>) : Completable {
        val ids = ArrayList<Long>(users.size)
        users.forEach { ids.add(it.id) }
        return api.inviteToGroupChatRoom(roomId, GroupChatRequest(ids))
                .doOnComplete {
                    val room = dataStore.createWithValues(ChatRoom::class.java, mapOf("id" to roomId)) ?: return@doOnComplete
                    users.forEach {
                        // Each invited user is appended as a new Friend copied from the User
                        // fields, without checking whether they are already a member.
                        room.members.add(Friend().apply { id = it.id; nickname = it.nickname; profileIcon = it.profileIcon })
                    }
                    dataStore.save(room)
                }
    }

    fun editChatRoom(roomId: Long,
                     name: String?,
                     icon: RequestBody?,
                     image: RequestBody?,
                     notificationEnabled: Boolean?): Maybe<GetChatRoomResponse> {

        // An EmptyRequestBody image means the background should be removed, so no image is sent in
        // the edit request itself.
        var c = api.editChatRoom(roomId, name, icon, if (image is EmptyRequestBody) null else image)

        // True when anything besides the background removal or notification setting changes. The
        // edit request is kept in the chain only when this is true or when nothing else is
        // requested.
        val hasName = name != null || icon != null || (image != null && image !is EmptyRequestBody)
        val deleteBackground = image is EmptyRequestBody

        // Worked case: name, icon and image are all absent except an EmptyRequestBody image, and
        // notificationEnabled is true. The chain becomes the background deletion and then the
        // notification setting, and the edit request is dropped.
        if (deleteBackground) {
            val deleteBackgroundCompletable = api.deleteChatRoomBackground(roomId)
            c = if (hasName) {
                c.andThen(deleteBackgroundCompletable)
            } else {
                deleteBackgroundCompletable
            }
        }

        if (notificationEnabled != null) {
            // The server takes the notification flag as 1 or 0.
            val notificationCompletable = api.setChatRoomNotificationSettings(roomId, if (notificationEnabled) 1 else 0)
            c = if (hasName || deleteBackground) {
                c.andThen(notificationCompletable)
            } else {
                notificationCompletable
            }
        }

        // The room is fetched again afterwards so that the local copy reflects every change that
        // was applied.
        return c.andThen(fetchChatRoom(roomId))
    }

    fun fetchAllChatRooms(fromId: Long?): Maybe<GetChatRoomsResponse> {
        return api.getAllChatRooms(fromId).toMaybe()
                .doOnSuccess { saveChatRoomsLocally(it) }
    }

    /**
     * ユーザーをブロックし、ローカルのチャットルームを削除する
     */
    fun leaveChatRoom(userId: Long, roomId: Long) : Completable {
        // Local data is removed only after the block succeeds; no room-removal request is sent
        // here.
        return userInteractor.blockUser(userId)
                .doOnComplete {
                    deleteLocalChatRoom(roomId)
                }
    }

    fun fetchMessages(roomId: Long, startMessageId: Long? = null, endMessageId: Long? = null): Maybe<GetMessagesResponse> {
        return api.getMessages(roomId, startMessageId, endMessageId).toMaybe()
                .doOnSuccess {
                    val messages = it.messages
                    if (messages.isEmpty()) return@doOnSuccess
                    // Messages from the server come without roomId or a sent flag, so both are set
                    // before saving.
                    for (message in messages) {
                        message.roomId = roomId
                        message.isSent = true
                    }
                    dataStore.saveAll(messages)
                }
    }

    /**
     * The count is incremented and saved as soon as this is called, whether or not the returned
     * Completable is subscribed.
     */
    fun markAttachmentRead(room: ChatRoom, message: Message) : Completable {
        message.attachmentReadCount = message.attachmentReadCount.inc()

        val read = message.isImageReadLimitReached()
        // Once the read limit is reached, the attachment and thumbnail are cleared and the text is
        // replaced. The server is told only for one-to-one rooms, and only at that point; in every
        // other case an already completed Completable is returned.
        if (read) {
            message.attachment = null
            message.attachmentThumbnail = null
            message.text = "[removed]"
        }

        dataStore.save(message)

        val completable: Completable = if (!room.isGroup && read) {
            val body = ReadAttachmentRequest(listOf(message.id))
            api.readAttachment(room.id, body).subscribeOn(Schedulers.io())
        } else {
            Completable.complete()
        }

        return completable
    }

    fun sendMessage(roomId: Long, quote: Message?, type: Message.Type, text: String = "", fontSize : Int = 0,
                    path: String? = null, gifId: Long? = null, jobId: Long? = null, stickerId: Long? = null): Maybe<SendMessageResponse> {

        // The current millisecond time serves as a temporary id for the local copy until the
        // server id replaces it.
        val localId = TimeUtils.currentMillis()

        val message = Message()
        message.id = localId
        message.userId = account.currentUser!!.id
        message.roomId = roomId
        message.type = type
        message.text = text
        message.fontSize = fontSize
        val attachment = path?.let { Uri.fromFile(File(it)).toString() }
        message.attachment = attachment
        message.attachmentThumbnail = attachment
        message.createdAt = TimeUtils.currentSeconds()

        when (type) {
            // GIF and STICKER messages require gifId or stickerId respectively; a null throws
            // here, before anything is saved.
            Message.Type.GIF -> message.gif = dataStore.createWithValues(GifImage::class.java, mapOf("id" to gifId!!))
            Message.Type.STICKER -> message.sticker = dataStore.createWithValues(Sticker::class.java, mapOf("id" to stickerId!!))
            else -> {}
        }

        dataStore.save(message)

        val attachmentBody = path?.filePathToImageRequestBody()

        // subscribeOn places the request on the IO scheduler, and observeOn makes the success and
        // error handlers below run on the main thread.
        return api.sendMessage(roomId, type.apiValue, text, fontSize, gifId, attachmentBody, jobId, stickerId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // The stored message keyed by localId is rewritten with the server id, the
                    // sent flag and conferenceCall.
                    dataStore.updateMessage(localId) { msg ->
                        msg.isSent = true
                        msg.id = it.id
                        msg.conferenceCall = it.conferenceCall
                        // 保存していたデータを置き換え
                        msg
                    }
                    when (type) {
                        Message.Type.TEXT -> prefs.lastMessageText = text
                        Message.Type.IMAGE -> {
                            EventBus.getDefault().post(ChatImageSentEvent())
                            // For IMAGE messages a path is required, and a copy of the image is
                            // stored under the server's message id.
                            saveImageFile(path!!, roomId, it.id)
                        }
                        Message.Type.ETERNAL_IMAGE -> {
                            EventBus.getDefault().post(ChatImageSentEvent())
                        }
                        else -> {

                        }
                    }
                }
                .doOnError {
                    // On failure the local copy is looked up again by localId and marked as an
                    // error, so it remains visible as not sent.
                    val message = dataStore.createWithValues(Message::class.java, mapOf("id" to localId))!!
                    message.markIsError()
                    dataStore.save(message)
                }
                .subscribeOn(Schedulers.io())
                // このタイミングで最新のメッセージを更新
                .flatMapMaybe {
                    // Messages are re-fetched starting from the quoted message id, or with no
                    // start when there is no quote, and the send response is passed through once
                    // that finishes. If this refresh fails, the returned Maybe fails even though
                    // the send succeeded.
                    Maybe.zip(Maybe.just(it), fetchMessages(roomId, quote?.id),
                            BiFunction<SendMessageResponse, GetMessagesResponse, SendMessageResponse> { t1, _ -> t1 })
                }
    }

    /**
     * Decodes the picked image with rotation applied and writes it as a JPEG at quality 100 into
     * the per-room, per-message file. Any exception is only logged, so a failed copy never fails
     * the send.
     */
    private fun saveImageFile(path: String, roomId: Long, messageId: Long) {
        val file = fileStore.getChatRoomImageFile(roomId, messageId)
        try {
            FileOutputStream(file).use {
                val bitmap = ImagePicker.decodeRotatedBitmap(path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            // Success is logged at level 2 or higher, and failure at level 1 or higher.
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                        "${Thread.currentThread().name} created image ${file.absolutePath}")
            }
        } catch (e: Exception) {
            if (LogConfig.level >= 1) {
                Log.e("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                        "${Thread.currentThread().name} could not create image ${file.absolutePath} $e")
            }
        }
    }

    /**
     * Unlike fetchChatRoom, a room found here is not saved locally. A NotFound error deletes the
     * local room data, and the error is still passed on to the subscriber.
     */
    fun getChatRoomOrDeleteIfMissing(roomId: Long): Maybe<GetChatRoomResponse> {
        return api.getChatRoom(roomId).toMaybe()
                .doOnError {
                    val type = ServerError.getErrorType(it)
                    if (type == ServerError.NotFound) {
                        deleteLocalChatRoom(roomId)
                    }
                }
    }

    fun fetchGifCategories() : Maybe<GetGifsDataResponse> {
        // Retried like the sticker packs. Categories are saved on top of the stored ones, and none
        // are deleted first.
        return api.getGifsData().toMaybe()
                .retry(5)
                .doOnSuccess {
                    dataStore.saveAll(it.gifCategories)
                }
    }
}
