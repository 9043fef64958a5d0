/*
 * Persists a chat message in Realm and stores its kind as a raw API string, which the type
 * property converts to and from the Type enum. isErrorOrTimeout combines an explicit error flag,
 * set through markIsError, with a send timeout measured in seconds from createdAt. The companion
 * constants match field names so Realm queries can refer to columns.
 */
package com.zalvaza.himabu.model.realm

import app.qr.util.TimeUtils
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Message : RealmObject() {

    enum class Type(val apiValue: String) {
        TEXT("text"),
        IMAGE("image"),
        ETERNAL_IMAGE("eternal_image"),
        CALL("call"),
        SCREENSHOT("screenshot_warning"),
        GIF("gif"),
        STICKER("sticker"),
        INDIVIDUAL_CALL("individual_call"),
        UNKNOWN("") // This is a fake type used to handle unknown cases
    }

    @PrimaryKey
    var id: Long = 0
    var userId: Long = 0
    var roomId: Long = 0
    var isSent: Boolean = false
    var text: String? = null
    @Suppress("LocalVariableName", "PropertyName")
    private var isError: Boolean = false
    var attachment: String? = null
    var attachmentThumbnail: String? = null
    var attachmentAndroid: String? = null
    var attachmentReadCount: Int = 0
    var fontSize: Int = 0
    var createdAt: Long = 0
    var conferenceCall: ConferenceInfo? = null // For Call
    var sticker: Sticker? = null // For Stickers
    var gif: GifImage? = null
    private var messageType: String? = null

    fun isErrorOrTimeout(): Boolean {
        // Only unsent messages can time out: with createdAt 1000 and the 300-second limit, the
        // message counts as failed once current seconds exceed 1300.
        val timeout = !isSent && (createdAt + SENDING_TIMEOUT_SECONDS < TimeUtils.currentSeconds())
        return isError || timeout
    }

    fun markIsError() {
        isError = true
    }

    fun isImageReadLimitReached(): Boolean {
        // With the limit at 1, a single recorded read already reports the limit as reached.
        return attachmentReadCount >= MAXIMUM_IMAGE_ATTACHMENT_READ
    }

    // Resolved from the stored API value on every call; unknown values map to UNKNOWN
    var type: Type
        get() = Type.values().firstOrNull { messageType == it.apiValue } ?: Type.UNKNOWN
        set(value) { messageType = value.apiValue }

    companion object {
        const val REALM_COLUMN_ROOM_ID = "roomId"
        const val REALM_COLUMN_USER_ID = "userId"
        const val REALM_COLUMN_CONFERENCE_CALL = "conferenceCall"
        const val REALM_COLUMN_MESSAGE_TYPE = "messageType"
        const val REALM_COLUMN_ID = "id"
        const val REALM_COLUMN_IS_SENT = "isSent"
        const val TEXT_VALUE_WHEN_IMAGE_IS_REMOVED = "[removed]"

        private const val MAXIMUM_IMAGE_ATTACHMENT_READ = 1
        private const val SENDING_TIMEOUT_SECONDS = 60 * 5 // 5 minutes
        const val INDIVIDUAL_CALL_JOINABLE_SECONDS = 60 // 1 minute
    }
}
