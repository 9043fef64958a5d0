package stubserver

/*
 * The stand-in backend's start-up and home-screen endpoints (see StubServer.kt): what
 * HimabuApplication.onCreate and AppLifecycleHandler fetch at start (GIF categories, sticker
 * packs, recommended user ids, the FCM device token, the speed-test download), what the home tabs
 * load first (the post timelines, group categories, chat rooms and hima users, the notification
 * activities of HimabuApi and of the Cassandra host, the group lists of the group tabs), the user listings of the follow suggestions
 * (search, recommended, VIP suggestions, SNS-shared users) and the account-wide notification
 * settings. Paths are HimabuApi's and CassandraApi's (config.cassandraUrl is /cassandra/ here).
 * Everything is answered from [ContentState]; it starts empty, and tests or other areas fill it.
 */

class StubGif(val id: Long, val url: String, val width: Int, val height: Int)

class StubGifCategory(val id: Long, val name: String, val language: String?) {
    val gifs = mutableListOf<StubGif>()
}

class StubSticker(val id: Long, val url: String, val extension: String, val width: Int, val height: Int)

class StubStickerPack(val id: Long, val name: String, val description: String?, val cover: String?) {
    val stickers = mutableListOf<StubSticker>()
}

/** [color] is the ARGB value GroupCategory.color reads. */
class StubGroupCategory(val id: Long, val name: String, val icon: String?, val color: Long?)

/**
 * One post. [postType] is null for text posts, else one of model/Post's TYPE_ values ("call" for
 * the call timelines). [groupId] set means a group post, which the home timelines leave out.
 */
class StubPost(val id: Long, val userId: Long, val text: String?, val createdAt: Long) {
    var postType: String? = null
    var groupId: Long? = null
    var inReplyTo: Long? = null
    var conversationId: Long? = null
    var fontSize: Int = 0
    var color: Int = 0
    val attachments = mutableListOf<String>()
    val likers = linkedSetOf<Long>()
    val reposters = linkedSetOf<Long>()
}

/**
 * A group (circle). [secret] groups are listed to members only; [isPrivate] ones take members
 * through [pendingIds] requests. Times are epoch seconds.
 */
class StubGroup(val id: Long, var ownerId: Long, var topic: String, val createdAt: Long) {
    var description: String? = null
    var secret: Boolean = false
    var isPrivate: Boolean = false
    var onlyVerifiedAge: Boolean = false
    var place: String? = null
    var schoolType: Int? = null
    var gender: Int? = null
    var categoryId: Long = 0
    var coverImage: String? = null
    var updatedAt: Long = createdAt
    val memberIds = linkedSetOf(ownerId)
    val pendingIds = linkedSetOf<Long>()
    val moderatorIds = linkedSetOf<Long>()
    val bannedIds = linkedSetOf<Long>()
}

/** A chat room; for a one-to-one room [memberIds] holds both users. Times are epoch seconds. */
class StubChatRoom(val id: Long, val ownerId: Long, val isGroup: Boolean, var updatedAt: Long) {
    var name: String? = null
    var icon: String? = null
    var background: String? = null
    val memberIds = linkedSetOf<Long>()
    /** Unread message count per member. */
    val unread = HashMap<Long, Int>()
}

/** A notification for [userId]: [actorId] did [type] ("follow", "like", ...), maybe on [postId] or in [groupId]. */
class StubActivity(val id: Long, val userId: Long, val type: String, val actorId: Long, val createdAt: Long) {
    var postId: Long? = null
    var groupId: Long? = null
}

/** A "hima now" entry: [userId] said at [createdAt] they are free to chat; [id] is the paging cursor. */
class StubHima(val id: Long, val userId: Long, val createdAt: Long)

/** An SNS share of the app (or of [groupId]) by [userId]. */
class StubSocialShare(val id: Long, val userId: Long, val sns: String, val groupId: Long?, val createdAt: Long)

/**
 * The identity service's record (host api.example, UserIdentityApi) of an advertising id:
 * [birthDate] once an ID card check succeeded, [mobileNumber] once a number was sent and
 * [mobileVerified] once its code was confirmed.
 */
class StubIdentity(val auuid: String, val device: String) {
    /** The app user's uuid the phone number was sent for (phone_verification[uuid]). */
    var userUuid: String? = null
    var birthDate: String? = null
    var mobileNumber: String? = null
    var mobileVerified: Boolean = false
}

/** A user's ID card check request (getIdCardCheckRequest): [status] as IdCardCheckRequestStatus names it. */
class StubIdCheckRequest(var status: String?, var required: Boolean, var reason: String)

class StubDeviceToken(val token: String, val type: String, val uuid: String, var userId: Long)

/** State of the start-up and home-screen endpoints (guarded by the StubServer). */
class ContentState {
    val gifCategories = mutableListOf<StubGifCategory>()
    val stickerPacks = mutableListOf<StubStickerPack>()
    val groupCategories = mutableListOf<StubGroupCategory>()
    /** Users the operators recommend (getRecommendedUserIds, getRecommendedUsers). */
    val recommendedUserIds = linkedSetOf<Long>()
    val posts = mutableListOf<StubPost>()
    val groups = mutableListOf<StubGroup>()
    val chatRooms = mutableListOf<StubChatRoom>()
    val activities = mutableListOf<StubActivity>()
    val hima = mutableListOf<StubHima>()
    val socialShares = mutableListOf<StubSocialShare>()
    /** FCM tokens by token. */
    val deviceTokens = LinkedHashMap<String, StubDeviceToken>()
    /** Account-wide settings per user: setNotificationEnable mode -> on; missing = default. */
    val settings = HashMap<Long, HashMap<String, Boolean>>()
    val notificationSounds = HashMap<Long, String>()
    /** Identity service records by advertising id. */
    val identities = HashMap<String, StubIdentity>()
    val idCheckRequests = HashMap<Long, StubIdCheckRequest>()
    /** Users the operators require to verify their phone number. */
    val phoneCheckRequired = hashSetOf<Long>()
    /** Bytes served as the speed-test image (HimabuApplication.measureNetworkSpeed). */
    var speedTestBytes: ByteArray = ByteArray(64 * 1024) { (it * 31).toByte() }

    private var nextId = 1L

    fun newId(): Long = nextId++

    /** Drops what belongs to a deleted account. */
    fun forgetUser(id: Long) {
        posts.removeAll { it.userId == id }
        posts.forEach { it.likers -= id; it.reposters -= id }
        activities.removeAll { it.userId == id || it.actorId == id }
        hima.removeAll { it.userId == id }
        socialShares.removeAll { it.userId == id }
        deviceTokens.values.removeAll { it.userId == id }
        chatRooms.removeAll { !it.isGroup && id in it.memberIds }
        chatRooms.forEach { it.memberIds -= id }
        recommendedUserIds -= id
        groups.forEach { it.memberIds -= id; it.pendingIds -= id; it.moderatorIds -= id }
        settings.remove(id)
        notificationSounds.remove(id)
        idCheckRequests.remove(id)
        phoneCheckRequired -= id
    }
}

/** JSON key of NotificationSettingsResponse.Setting for each setNotificationEnable mode. */
private val SETTING_KEYS = linkedMapOf(
    "like" to "notification_like",
    "reply" to "notification_reply",
    "repost" to "notification_repost",
    "follow" to "notification_follow",
    "follow_request" to "notification_follow_request",
    "follow_accept" to "notification_follow_accept",
    "follower_group_create" to "notification_follower_create_group",
    "follower_conference_call" to "notification_follower_conference_call",
    "review" to "notification_review",
    "call_invite" to "notification_call_invite",
    "footprint" to "notification_footprint",
    "daily_summary" to "notification_daily_summary",
    "chat" to "notification_chat",
    "hima_now" to "notification_hima_now",
    "group_request" to "notification_group_request",
    "group_accept" to "notification_group_accept",
    "group_join" to "notification_group_join",
    "group_post" to "notification_group_post",
    "group_invite" to "notification_group_invite",
    "group_call" to "notification_group_conference_call",
    "group_moderator" to "notification_group_moderator",
    "profile_screenshot" to "notification_profile_screenshot",
    "latest_news" to "notification_latest_news",
    "popular_news" to "notification_popular_post",
    "privacy_mode" to "privacy_mode",
    "vip_invisible_footprint" to "vip_invisible_footprint_mode"
)

/** Modes that are off until turned on; every notification is on by default. */
private val SETTINGS_OFF_BY_DEFAULT = setOf("privacy_mode", "vip_invisible_footprint")

/** Activity types of the "important" notification tab; the rest are reactions. */
private val IMPORTANT_ACTIVITY_TYPES = setOf(
    "follow_request", "follow_accepted", "group_accepted", "group_invite", "group_request", "group_promote",
    "group_created", "group_ownership", "id_check_success", "id_check_failed", "id_check_checking",
    "review_pending", "profile_screenshot", "conference_call_invite", "popular_post", "today_news"
)

private const val TIMELINE_PAGE_SIZE = 50
private const val ACTIVITY_PAGE_SIZE = 30
private const val GROUP_PAGE_SIZE = 30
private const val WEEK_SECONDS = 7 * 24 * 3600L

/** Records a notification for [userId] (none for oneself). */
fun StubServer.recordActivity(userId: Long, type: String, actorId: Long, postId: Long? = null, groupId: Long? = null) {
    if (userId == actorId) return
    content.activities += StubActivity(content.newId(), userId, type, actorId, now()).also { it.postId = postId; it.groupId = groupId }
}

/** Whether [viewer] and [other] block each other either way. */
fun StubServer.blockedBetween(viewer: StubUser?, other: StubUser): Boolean =
    viewer != null && (other.id in viewer.blocks || viewer.id in other.blocks)

/** A post as model/Post.kt reads it, with its user and (one level) the post it replies to. */
fun StubServer.postJson(p: StubPost, viewer: StubUser?, nested: Boolean = true): LinkedHashMap<String, Any?> {
    val json = linkedMapOf<String, Any?>(
        "id" to p.id,
        "text" to p.text,
        "post_type" to p.postType,
        "group_id" to p.groupId,
        "font_size" to p.fontSize,
        "color" to p.color,
        "likes_count" to p.likers.count { it in users },
        "liked" to (viewer != null && viewer.id in p.likers),
        "reposts_count" to p.reposters.count { it in users },
        "reposted" to (viewer != null && viewer.id in p.reposters),
        "created_at" to p.createdAt,
        "conversation_id" to p.conversationId,
        "in_reply_to" to p.inReplyTo,
        "in_reply_to_post_count" to content.posts.count { it.inReplyTo == p.id },
        "user" to users[p.userId]?.let { userJson(it, viewer) }
    )
    p.attachments.forEachIndexed { i, url ->
        val key = if (i == 0) "attachment" else "attachment_${i + 1}"
        json[key] = url
        json["${key}_thumbnail"] = url
    }
    if (nested) {
        p.inReplyTo?.let { id -> content.posts.find { it.id == id } }?.let { json["in_reply_to_post"] = postJson(it, viewer, false) }
    }
    addPostExtras(p, viewer, json)
    postJsonExtras.forEach { it(p, viewer, json) }
    return json
}

/** Whether [viewer] may see [p] on a home timeline: no group posts, no blocks, private authors only to followers. */
fun StubServer.visibleOnTimeline(p: StubPost, viewer: StubUser): Boolean {
    if (p.groupId != null) return false
    val author = users[p.userId] ?: return false
    if (author.id == viewer.id) return true
    if (blockedBetween(viewer, author)) return false
    return !author.isPrivate || author.id in viewer.followings
}

/** Newest first, older than from_post_id, at most number (or [TIMELINE_PAGE_SIZE]) posts. */
private fun StubServer.postPage(c: Call, filter: (StubPost) -> Boolean): Map<String, Any?> {
    val me = c.me
    val from = c.long("from_post_id")
    val size = (c.int("number") ?: TIMELINE_PAGE_SIZE).coerceIn(1, 200)
    val page = content.posts.asSequence()
        .filter { from == null || it.id < from }
        .filter { visibleOnTimeline(it, me) && filter(it) }
        .sortedByDescending { it.id }
        .take(size)
        .map { postJson(it, me) }
        .toList()
    return mapOf("posts" to page)
}

/** for_vip timelines are for VIP users only (NotAVipUser). */
private fun StubServer.checkVipTimeline(c: Call): Boolean {
    val forVip = c.bool("for_vip") ?: false
    if (forVip && !c.me.isVip(now())) throw ApiError(403, Codes.NOT_A_VIP_USER, "VIP users only")
    return forVip
}

/** The "same" timeline: authors of the viewer's school type (everyone when it is unknown). */
private fun StubServer.sameSchool(me: StubUser, p: StubPost): Boolean =
    me.schoolType == null || users[p.userId]?.schoolType == me.schoolType

/** A group as model/Group.kt reads it; the pending count only for its owner and moderators. */
fun StubServer.groupJson(g: StubGroup, viewer: StubUser?): LinkedHashMap<String, Any?> {
    val staff = viewer != null && (viewer.id == g.ownerId || viewer.id in g.moderatorIds)
    return linkedMapOf(
        "id" to g.id,
        "topic" to g.topic,
        "description" to g.description,
        "user_id" to g.ownerId,
        "groups_users_count" to g.memberIds.count { it in users },
        "posts_count" to content.posts.count { it.groupId == g.id },
        "secret" to g.secret,
        "gender" to g.gender,
        "school_type" to g.schoolType,
        "place" to g.place,
        "is_private" to g.isPrivate,
        "only_verified_age" to g.onlyVerifiedAge,
        "updated_at" to g.updatedAt,
        "cover_image" to g.coverImage,
        "cover_image_thumbnail" to g.coverImage,
        "owner" to users[g.ownerId]?.let { userJson(it, viewer) },
        "is_joined" to (viewer != null && viewer.id in g.memberIds),
        "is_pending" to (viewer != null && viewer.id in g.pendingIds),
        "pending_count" to if (staff) g.pendingIds.count { it in users } else null,
        "group_category_id" to g.categoryId,
        "moderator_ids" to g.moderatorIds.toList(),
        "unread_counts" to groupUnreadCount(g, viewer),
        "seizable" to (viewer != null && viewer.id in g.memberIds && viewer.id != g.ownerId && groupSeizable(g))
    )
}

/**
 * One page of groups for the group tabs: [order]ed, only groups updated at or before
 * from_timestamp (the first page's newest, so later pages hold still), secret ones to members only.
 */
private fun StubServer.groupPage(c: Call, filter: (StubGroup) -> Boolean, order: Comparator<StubGroup>): Map<String, Any?> {
    val me = c.me
    val page = c.int("page") ?: 0
    if (page < 0) throw ApiError.invalid("page")
    val from = c.long("from_timestamp")
    val owners = content.groups.filter { g -> users[g.ownerId]?.let { !blockedBetween(me, it) } ?: false }
    return mapOf("groups" to owners.asSequence()
        .filter { (!it.secret || me.id in it.memberIds) && (from == null || it.updatedAt <= from) && filter(it) }
        .sortedWith(order)
        .drop(page * GROUP_PAGE_SIZE)
        .take(GROUP_PAGE_SIZE)
        .map { groupJson(it, me) }
        .toList())
}

/** A chat room as model/realm/ChatRoom.java reads it, for member [me]. */
fun StubServer.chatRoomJson(room: StubChatRoom, me: StubUser): LinkedHashMap<String, Any?> {
    val members = room.memberIds.mapNotNull { users[it] }
    val friend = if (room.isGroup) null else members.firstOrNull { it.id != me.id }
    return linkedMapOf(
        "id" to room.id,
        "user_id" to me.id,
        "friend_id" to friend?.id,
        "owner_id" to room.ownerId,
        "name" to room.name,
        "icon" to room.icon,
        "icon_thumbnail" to room.icon,
        "is_group" to room.isGroup,
        "owner" to users[room.ownerId]?.let { userJson(it, me) },
        "friend" to friend?.let { userJson(it, me) },
        "members" to members.map { userJson(it, me) },
        "background" to room.background,
        "unread_count" to (room.unread[me.id] ?: 0),
        "last_message" to lastMessageJson(room),
        "updated_at" to room.updatedAt
    )
}

/** An activity as model/Activity.kt reads it. */
fun StubServer.activityJson(a: StubActivity, me: StubUser): LinkedHashMap<String, Any?> {
    val actor = users[a.actorId]
    val post = a.postId?.let { id -> content.posts.find { it.id == id } }
    val json = linkedMapOf<String, Any?>(
        "id" to a.id,
        "created_at" to a.createdAt,
        "type" to a.type,
        "user" to actor?.let { userJson(it, me) },
        "group" to a.groupId?.let { id -> content.groups.find { it.id == id } }?.let { groupJson(it, me) }
    )
    when (a.type) {
        "follow" -> json["followers"] = listOfNotNull(actor?.let { userJson(it, me) })
        "like" -> json["to_post"] = post?.let { postJson(it, me) }
        else -> post?.let {
            json["from_post"] = postJson(it, me)
            json["from_post_ids"] = listOf(it.id)
        }
    }
    return json
}

/** The notifications of [me] that are still shown: newest first, actor present and not blocked. */
private fun StubServer.activitiesOf(me: StubUser, important: Boolean): Sequence<StubActivity> =
    content.activities.asSequence()
        .filter { it.userId == me.id && (it.type in IMPORTANT_ACTIVITY_TYPES) == important }
        .filter { a -> users[a.actorId]?.let { !blockedBetween(me, it) } ?: false }
        .sortedWith(compareByDescending<StubActivity> { it.createdAt }.thenByDescending { it.id })

/** Users that [me] may be shown in a list: others, not blocked either way. */
private fun StubServer.listable(me: StubUser?): Sequence<StubUser> =
    users.values.asSequence().filter { it.id != me?.id && (it.banUntil == null || it.banUntil!! <= now()) && !blockedBetween(me, it) }

fun StubServer.settingOf(me: StubUser, mode: String): Boolean =
    content.settings[me.id]?.get(mode) ?: (mode !in SETTINGS_OFF_BY_DEFAULT)

fun StubServer.startRoutes() {
    // Extra counts of every user reply.
    userJsonExtras += { u, _, json ->
        json["posts_count"] = content.posts.count { it.userId == u.id }
        json["groups_users_count"] = content.groups.count { u.id in it.memberIds }
    }

    // ---- start-up data ----

    route("GET", "v1/users/gif_data", auth = false) {
        mapOf("gif_categories" to content.gifCategories.map { cat ->
            mapOf(
                "id" to cat.id, "name" to cat.name, "language" to cat.language,
                "gifs" to cat.gifs.map { mapOf("id" to it.id, "url" to it.url, "width" to it.width, "height" to it.height) }
            )
        })
    }

    route("GET", "v2/sticker_packs") {
        mapOf("sticker_packs" to content.stickerPacks.map { pack ->
            mapOf(
                "id" to pack.id, "name" to pack.name, "description" to pack.description, "cover" to pack.cover,
                "stickers" to pack.stickers.map {
                    mapOf(
                        "id" to it.id, "url" to it.url, "extension" to it.extension, "width" to it.width,
                        "height" to it.height, "sticker_pack_id" to pack.id
                    )
                }
            )
        })
    }

    route("GET", "v1/users/all_recommended_users") { c ->
        mapOf("user_id" to listable(c.me).filter { it.id in content.recommendedUserIds }.map { it.id }.toList())
    }

    route("POST", "v1/users/device_tokens/new") { c ->
        val token = c.required("device_token")
        if (token.isBlank()) throw ApiError.invalid("device_token")
        val type = c.required("device_type")
        if (type != "android" && type != "ios") throw ApiError.invalid("device_type")
        val uuid = c.required("uuid")
        content.deviceTokens[token] = StubDeviceToken(token, type, uuid, c.me.id)
        c.me.devices += uuid
        null
    }

    // HimabuApplication.measureNetworkSpeed downloads this to time the connection.
    route("GET", "speedtest.app.example/kaeru.jpg", auth = false, versionCheck = false) {
        Raw(content.speedTestBytes, "image/jpeg")
    }

    // ---- groups tab ----

    route("GET", "v1/groups/categories", auth = false) { c ->
        val page = c.int("page") ?: 0
        val number = (c.int("number") ?: 20).coerceAtLeast(1)
        if (page < 0) throw ApiError.invalid("page")
        mapOf("group_categories" to content.groupCategories.drop(page * number).take(number).map {
            mapOf("id" to it.id, "name" to it.name, "icon" to it.icon, "color" to it.color)
        })
    }

    // GroupFragment: "all", a category, a keyword search; "mine"; popular "this_week" or all-time.
    route("GET", "v2/groups") { c ->
        val category = c.long("group_category_id")
        val keyword = c.param("keyword")?.trim()?.takeIf { it.isNotEmpty() }
        groupPage(c, { g ->
            (category == null || g.categoryId == category) &&
                (keyword == null || g.topic.contains(keyword, ignoreCase = true) || (g.description ?: "").contains(keyword, ignoreCase = true))
        }, compareByDescending<StubGroup> { it.updatedAt }.thenByDescending { it.id })
    }

    route("GET", "v2/groups/mine") { c ->
        groupPage(c, { c.me.id in it.memberIds }, compareByDescending<StubGroup> { it.updatedAt }.thenByDescending { it.id })
    }

    route("GET", "v2/groups/popular") { c ->
        val mode = c.param("mode") ?: ""
        val since = if (mode == "this_week") now() - WEEK_SECONDS else null
        // Ranked by posts (this week's for "this_week"), then by members.
        val activity = { g: StubGroup -> content.posts.count { it.groupId == g.id && (since == null || it.createdAt >= since) } }
        groupPage(c, { true }, compareByDescending<StubGroup> { activity(it) }
            .thenByDescending { g -> g.memberIds.count { it in users } }.thenByDescending { it.id })
    }

    // ---- timelines (TimelinePresenter modes 0, 1, 2, 4, 6, 7, 8) ----

    route("GET", "v2/posts/timeline") { c ->
        val forVip = checkVipTimeline(c)
        postPage(c) { forVip || sameSchool(c.me, it) }
    }

    route("GET", "v2/posts/noreply_timeline") { c ->
        val forVip = checkVipTimeline(c)
        postPage(c) { it.inReplyTo == null && (forVip || sameSchool(c.me, it)) }
    }

    route("GET", "v2/posts/following_timeline") { c ->
        postPage(c) { it.userId == c.me.id || it.userId in c.me.followings }
    }

    route("GET", "v1/posts/call_timeline") { c ->
        val forVip = checkVipTimeline(c)
        postPage(c) { it.postType == "call" && (forVip || sameSchool(c.me, it)) }
    }

    route("GET", "v1/posts/call_followers_timeline") { c ->
        postPage(c) { it.postType == "call" && it.userId in c.me.followings }
    }

    // A profile's posts tab (TimelinePresenter mode 4): the posts the home timelines would show of that user.
    route("GET", "v2/posts/user_timeline") { c ->
        val userId = c.long("user_id") ?: throw ApiError.invalid("user_id")
        withPinned(c, postPage(c) { it.userId == userId }, postState.pinnedByUser[userId])
    }

    // Setting "delete all posts".
    route("POST", "v1/posts/delete_all_post") { c ->
        val mine = content.posts.filter { it.userId == c.me.id }.map { it.id }.toSet()
        content.posts.removeAll { it.id in mine }
        content.activities.removeAll { it.postId in mine }
        null
    }

    // ---- chat tab ----

    route("GET", "v2/chat_rooms") { c ->
        val me = c.me
        val from = c.long("from_timestamp")
        mapOf("chat_rooms" to content.chatRooms.asSequence()
            .filter { me.id in it.memberIds && (from == null || it.updatedAt < from) }
            .sortedByDescending { it.updatedAt }
            .take(TIMELINE_PAGE_SIZE)
            .map { chatRoomJson(it, me) }
            .toList())
    }

    route("GET", "v2/chat_rooms/update") { c ->
        val me = c.me
        val from = c.long("from_time")
        mapOf("chat_rooms" to content.chatRooms.asSequence()
            .filter { me.id in it.memberIds && (from == null || it.updatedAt > from) }
            .sortedByDescending { it.updatedAt }
            .map { chatRoomJson(it, me) }
            .toList())
    }

    route("GET", "v2/users/hima_users") { c ->
        val me = c.me
        val from = c.long("from_hima_id")
        val number = (c.int("number") ?: 20).coerceIn(1, 100)
        // Only the latest entry of each user; blocked and missing users are left out.
        val latest = content.hima.groupBy { it.userId }.values.map { list -> list.maxByOrNull { it.id }!! }
        mapOf("hima_users" to latest.asSequence()
            .filter { from == null || it.id < from }
            .sortedByDescending { it.id }
            .mapNotNull { h -> users[h.userId]?.takeIf { !blockedBetween(me, it) }?.let { mapOf("id" to h.id, "user" to userJson(it, me)) } }
            .take(number)
            .toList())
    }

    route("POST", "v1/users/hima") { c ->
        content.hima += StubHima(content.newId(), c.me.id, now())
        null
    }

    // ---- notifications tab ----

    // THAI server (UserActivityPager): the important tab sends repost_review_invitation=true.
    route("GET", "api/v3/users/activities") { c ->
        val me = c.me
        val page = c.int("page") ?: 0
        if (page < 0) throw ApiError.invalid("page")
        val important = c.bool("repost_review_invitation") ?: (c.bool("root_repost_review_invitation") == false)
        val all = activitiesOf(me, important).toList()
        val items = all.drop(page * ACTIVITY_PAGE_SIZE).take(ACTIVITY_PAGE_SIZE)
        val more = all.size > (page + 1) * ACTIVITY_PAGE_SIZE
        mapOf("activities" to items.map { activityJson(it, me) }, "last_timestamp" to if (more) items.last().createdAt else null)
    }

    // Other servers (CassandraActivitySource), on config.cassandraUrl.
    route("GET", "cassandra/api/user_activities") { c ->
        val me = c.me
        val important = c.bool("important") ?: throw ApiError.invalid("important")
        val from = c.long("from_timestamp")
        val number = (c.int("number") ?: ACTIVITY_PAGE_SIZE).coerceIn(1, 200)
        val all = activitiesOf(me, important).filter { from == null || it.createdAt < from }.toList()
        val items = all.take(number)
        mapOf("activities" to items.map { activityJson(it, me) }, "last_timestamp" to if (all.size > number) items.last().createdAt else null)
    }

    // ---- follow suggestions (tutorial, search tab) ----

    route("GET", "v1/users/search") { c ->
        val me = c.me
        val schoolType = c.int("school_type")
        val grade = c.int("grade")
        val gender = c.int("gender")
        val prefecture = c.param("prefecture")
        val nickname = c.param("nickname")?.trim()?.takeIf { it.isNotEmpty() }
        val title = c.param("title")?.trim()?.takeIf { it.isNotEmpty() }
        val biography = c.param("biography")?.trim()?.takeIf { it.isNotEmpty() }
        // from_timestamp pages by last login time (the key SearchUserFragment sends), latest first.
        val from = c.long("from_timestamp")
        val roles = c.param("roles")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        mapOf("users" to listable(me)
            .filter { schoolType == null || it.schoolType == schoolType }
            .filter { grade == null || it.grade == grade }
            .filter { gender == null || it.gender == gender }
            .filter { prefecture == null || it.prefecture == prefecture }
            .filter { nickname == null || it.nickname.contains(nickname, ignoreCase = true) }
            .filter { title == null || it.title.equals(title, ignoreCase = true) }
            .filter { biography == null || (it.biography ?: "").contains(biography, ignoreCase = true) }
            .filter { roles == null || it.title in roles }
            .filter { from == null || it.lastLoggedinAt < from }
            .sortedWith(compareByDescending<StubUser> { it.lastLoggedinAt }.thenByDescending { it.id })
            .take(TIMELINE_PAGE_SIZE)
            .map { userJson(it, me) }
            .toList())
    }

    route("GET", "v1/users/recommended_users") { c ->
        val me = c.me
        // Users not followed (nor asked) yet: the operators' picks first, then the latest logged in.
        var list = listable(me).filter { it.id !in me.followings && me.id !in it.followRequests }
            .sortedWith(compareByDescending<StubUser> { it.id in content.recommendedUserIds }.thenByDescending { it.lastLoggedinAt })
            .take(TIMELINE_PAGE_SIZE).toList()
        if (c.bool("random") == true) list = list.shuffled()
        mapOf("users" to list.map { userJson(it, me) })
    }

    route("GET", "v1/users/vip/suggestions") { c ->
        val me = c.me
        val page = c.int("page") ?: 0
        val size = (c.int("size") ?: 25).coerceIn(1, 100)
        if (page < 0) throw ApiError.invalid("page")
        var list = listable(me).filter { it.isVip(now()) }.sortedByDescending { it.lastLoggedinAt }.toList()
        if (c.bool("random") == true) list = list.shuffled()
        mapOf("users" to list.drop(page * size).take(size).map { userJson(it, me) })
    }

    route("POST", "v2/users/social_shared") { c ->
        content.socialShares += StubSocialShare(content.newId(), c.me.id, c.required("sns_name"), null, now())
        null
    }

    route("GET", "v2/users/social_shared_users") { c ->
        socialSharedUsers(c, null)
    }

    // ---- account-wide settings (setting/**, AccountRepository.setMutualChatEnable...) ----

    route("GET", "v1/users/additonal_notification_setting") { c ->
        val me = c.me
        val setting = linkedMapOf<String, Any?>("notification_sound" to content.notificationSounds[me.id])
        SETTING_KEYS.forEach { (mode, key) -> setting[key] = settingOf(me, mode) }
        mapOf("setting" to setting)
    }

    route("POST", "v1/users/additonal_notification_setting") { c ->
        val me = c.me
        val mode = c.required("mode")
        val on = when (c.int("on")) {
            1 -> true
            0 -> false
            else -> throw ApiError.invalid("on")
        }
        when (mode) {
            "mutual_chat" -> me.mutualChat = on
            "phone_setting" -> me.phoneOn = on
            "chat_required_id_check" -> me.chatRequiredIdCheck = on
            in SETTING_KEYS -> {
                if (mode == "vip_invisible_footprint" && on && !me.isVip(now()))
                    throw ApiError(403, Codes.NOT_A_VIP_USER, "VIP users only")
                content.settings.getOrPut(me.id) { HashMap() }[mode] = on
            }
            else -> throw ApiError.invalid("mode")
        }
        null
    }

    route("POST", "v1/users/notification_sound") { c ->
        content.notificationSounds[c.me.id] = c.required("notification_sound")
        null
    }

    // ---- identity checks (AccountRepository.refreshUser runs them after sign-up and login) ----

    route("GET", "api.example/apis/v1/users/{auuid}", auth = false, versionCheck = false) { c ->
        val identity = content.identities[c.pathParams.getValue("auuid")] ?: throw ApiError.notFound("identity")
        reviewIdVerifications(identity)
        identityJson(identity)
    }

    route("POST", "api.example/apis/v1/users", auth = false, versionCheck = false) { c ->
        val auuid = c.required("auuid").trim()
        if (auuid.isEmpty()) throw ApiError.invalid("auuid")
        identityJson(content.identities.getOrPut(auuid) { StubIdentity(auuid, c.param("device") ?: "android") })
    }

    route("GET", "v1/users/id_check_requests") { c ->
        val request = content.idCheckRequests[c.me.id]
        mapOf("status" to request?.status, "required" to (request?.required ?: false))
    }

    route("POST", "v1/users/request_id_check") { c ->
        val me = c.me
        val required = c.bool("required") ?: throw ApiError.invalid("required")
        val reason = c.param("reason") ?: ""
        val request = content.idCheckRequests[me.id]
        when {
            me.idVerified || me.birthDate != null -> content.idCheckRequests[me.id] = StubIdCheckRequest("already_success", required, reason)
            request == null -> content.idCheckRequests[me.id] = StubIdCheckRequest("pending", required, reason)
            else -> {
                // A forced check stays forced; a check already under way is not restarted.
                request.required = request.required || required
                request.reason = reason
                if (request.status == "failed" || request.status == "error") request.status = "pending"
            }
        }
        null
    }

    route("POST", "v1/users/create_id_check_activity") { c ->
        val me = c.me
        content.idCheckRequests.getOrPut(me.id) { StubIdCheckRequest("checking", false, "") }.status = "checking"
        content.activities += StubActivity(content.newId(), me.id, "id_check_checking", me.id, now())
        null
    }

    // The server reads the birth date the identity service confirmed for this advertising id.
    route("GET", "v1/users/refresh_id_check") { c ->
        val me = c.me
        val identity = content.identities[c.required("auuid")] ?: throw ApiError.invalid("auuid")
        identity.birthDate?.let { date ->
            me.birthDate = date
            me.idVerified = true
            val request = content.idCheckRequests.getOrPut(me.id) { StubIdCheckRequest(null, false, "") }
            if (request.status != "success") {
                request.status = "success"
                content.activities += StubActivity(content.newId(), me.id, "id_check_success", me.id, now())
            }
        }
        null
    }

    route("GET", "v1/users/phone_verification_requests") { c ->
        val me = c.me
        val status = when {
            // A changed number the identity service confirmed waits for the app's refresh.
            content.identities.values.any { it.userUuid == me.uuid && it.mobileVerified && it.mobileNumber != me.mobileNumber } -> "pending"
            me.mobileVerified -> "success"
            content.identities.values.any { it.mobileNumber != null && it.userUuid == me.uuid } -> "pending"
            else -> "none"
        }
        mapOf("status" to status, "required" to (me.id in content.phoneCheckRequired && !me.mobileVerified))
    }

    // The server reads the number the identity service confirmed for this advertising id.
    route("GET", "v1/users/refresh_phone_verification") { c ->
        val me = c.me
        val identity = content.identities[c.required("auuid")] ?: throw ApiError.invalid("auuid")
        if (identity.mobileVerified && identity.mobileNumber != null) {
            me.mobileNumber = identity.mobileNumber
            me.mobileVerified = true
        }
        null
    }
}

/** A UserIdentityResponse. */
private fun identityJson(identity: StubIdentity) = mapOf(
    "data" to mapOf(
        "id" to identity.auuid,
        "attributes" to mapOf("birth_date" to identity.birthDate, "mobile_number" to identity.mobileNumber)
    )
)

/** A GetSocialShareUsersResponse: the latest share of each user, newest first, paged by entry id. */
fun StubServer.socialSharedUsers(c: Call, groupId: Long?): Map<String, Any?> {
    val me = c.me
    val sns = c.required("sns_name")
    val from = c.long("from_id")
    val number = (c.int("number") ?: 20).coerceIn(1, 100)
    val latest = content.socialShares.filter { it.sns == sns && it.groupId == groupId }
        .groupBy { it.userId }.values.map { list -> list.maxByOrNull { it.id }!! }
    return mapOf("social_shared_users" to latest.asSequence()
        .filter { from == null || it.id < from }
        .sortedByDescending { it.id }
        .mapNotNull { s -> users[s.userId]?.takeIf { !blockedBetween(me, it) }?.let { mapOf("id" to s.id, "user" to userJson(it, me)) } }
        .take(number)
        .toList())
}
