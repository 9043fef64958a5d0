/*
 * Holds one post's data: text, style indexes, counters, reply and author links, up to nine
 * attachment and thumbnail pairs, and optional share, survey, call and video content. Equality and
 * hashing use only id. The companion maps the color index to a color resource through a fixed
 * table.
 */
package com.zalvaza.himabu.model

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.model.realm.User

/**
 * The var fields (id, likesCount, createdAt, liked, conversationId, conferenceCall,
 * attachment_2Thumbnail, isPinned, isFailToSend) can change on an existing instance. Changing id
 * changes its equality and hash, so a Post changed that way while it sits in a hash set or is a
 * map key is no longer found there.
 */
data class Post(
    var id: Long = 0,
    val text: String? = null,
    val postType: String? = null,
    val groupId: Long? = null,
    val fontSize: Int = 0,
    val color: Int = 0,
    var likesCount: Int = 0,
    var createdAt: Long = 0,
    var liked: Boolean = false,
    val likers: List<User>? = null,
    val repostsCount: Int = 0,
    val reposted: Boolean = false,
    val reportedCount: Int = 0,
    var conversationId: Long? = null,
    val inReplyTo: Long? = null,
    val inReplyToPost: Post? = null,
    val inReplyToPostCount: Int = 0,
    val group: Group? = null,
    val user: User? = null,
    val mentions: List<User>? = null,
    var conferenceCall: ConferenceInfo? = null,
    val attachment: String? = null,
    val attachmentThumbnail: String? = null,
    val attachment_2: String? = null,
    var attachment_2Thumbnail: String? = null,
    val attachment_3: String? = null,
    val attachment_3Thumbnail: String? = null,
    val attachment_4: String? = null,
    val attachment_4Thumbnail: String? = null,
    val attachment_5: String? = null,
    val attachment_5Thumbnail: String? = null,
    val attachment_6: String? = null,
    val attachment_6Thumbnail: String? = null,
    val attachment_7: String? = null,
    val attachment_7Thumbnail: String? = null,
    val attachment_8: String? = null,
    val attachment_8Thumbnail: String? = null,
    val attachment_9: String? = null,
    val attachment_9Thumbnail: String? = null,
    val shareable: Shareable? = null,
    val survey: Survey? = null,
    val videos: List<Video> = listOf(),
    var isPinned: Boolean = false,
    var isFailToSend: Boolean = false
) {
    // Recomputed from color on every read, so it always follows the current color value.
    val textColorId: Int
        get() = getTextColorId(color)
    companion object {
        const val TYPE_REPOST = "repost"
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"
        const val TYPE_SURVEY = "survey"
        const val TYPE_CALL = "call"
        const val TYPE_SHARE_GROUP = "shareable_group"
        const val TYPE_YOUTUBE = "youtube"
        const val BACKGROUND_OFFSET_NUMBER = 1000

        // The list position is the stored color index, 0 through 7, so reordering these entries
        // changes which color every stored index shows.
        val TEXT_COLORS = listOf(
            R.color.post_0,
            R.color.post_1,
            R.color.post_2,
            R.color.post_3,
            R.color.post_4,
            R.color.post_5,
            R.color.post_6,
            R.color.post_7
        )

        // getOrNull gives null for any index outside 0..7, so color 3 gives R.color.post_3, while
        // 8 or -1 falls back to R.color.post_0.
        fun getTextColorId(color: Int): Int {
            return TEXT_COLORS.getOrNull(color) ?: TEXT_COLORS[0]
        }
    }

    // Two Posts with the same id but different text or counts are equal. A null or non-Post
    // argument makes the cast give null, and a Long never equals null, so the result is false.
    override fun equals(other: Any?): Boolean {
        return id == (other as? Post)?.id
    }

    // Equal ids always give equal hashes, as equals requires. Truncating the Long lets distinct
    // ids share a hash.
    override fun hashCode(): Int {
        return id.toInt()
    }

}
