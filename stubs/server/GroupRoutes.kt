package stubserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/*
 * The stand-in backend's group endpoints (see StubServer.kt; the group lists of the group tabs are
 * in StartRoutes.kt): a group's page (its timeline is PostRoutes.kt's), creating and editing a group (signed), joining
 * and join requests, leaving, moderation (requests, bans, moderators), invitations, ownership
 * (transfer, take-over from an owner gone inactive), the per-group notification settings and the
 * group's SNS shares. Also the outside hosts the cover search uses: Flickr's photo search and its
 * photo files, and the keyphrase service. Paths are HimabuApi's and ExternalApi's. Everything is
 * answered from ContentState's groups and posts and from [GroupState].
 */

/** What the group endpoints keep beside ContentState's groups (guarded by the StubServer). */
class GroupState {
    /** Per-group notification settings: (group id, user id) -> setting key -> on; missing = on. */
    val notificationSettings = HashMap<Pair<Long, Long>, HashMap<String, Boolean>>()
    /** Group posts each user has read, by user id. */
    val readPostIds = HashMap<Long, MutableSet<Long>>()
}

private const val GROUP_IS_FULL = -100
private const val BANNED_FROM_GROUP = -103
private const val GROUP_OWNER_BLOCKED_YOU = -312
private const val GROUP_OWNER_OR_MODERATOR_ONLY = -339
private const val ONLY_AGE_VERIFIED_USER_CAN_JOIN_GROUP = -347

private const val MEMBER_PAGE_SIZE = 20
private const val MAX_GROUP_MEMBERS = 1000
private const val MAX_GROUP_MODERATORS = 20
private const val TOP_MEMBERS = 15

/** An owner who has not logged in for this long may have the group taken over by a member. */
const val GROUP_SEIZABLE_AFTER_SECONDS = 30 * 24 * 3600L

private val GROUP_SETTING_KEYS = listOf("notification_group_post", "notification_group_join", "notification_group_request")

/** Whether a member other than the owner may take [g] over: its owner has been away too long. */
fun StubServer.groupSeizable(g: StubGroup): Boolean =
    now() - (users[g.ownerId]?.lastLoggedinAt ?: 0) > GROUP_SEIZABLE_AFTER_SECONDS

/** Posts of [g] by others that member [viewer] has not read; null for non-members. */
fun StubServer.groupUnreadCount(g: StubGroup, viewer: StubUser?): Int? {
    if (viewer == null || viewer.id !in g.memberIds) return null
    val read = groupState.readPostIds[viewer.id] ?: emptySet<Long>()
    return content.posts.count { it.groupId == g.id && it.userId != viewer.id && it.id !in read }
}

private fun StubServer.groupOr404(id: Long): StubGroup =
    content.groups.find { it.id == id } ?: throw ApiError.notFound("group $id")

private fun isStaff(g: StubGroup, user: StubUser) = user.id == g.ownerId || user.id in g.moderatorIds

private fun checkStaff(g: StubGroup, user: StubUser) {
    if (!isStaff(g, user)) throw ApiError(403, GROUP_OWNER_OR_MODERATOR_ONLY, "Group owner or moderators only")
}

private fun checkOwner(g: StubGroup, user: StubUser) {
    if (user.id != g.ownerId) throw ApiError(403, GROUP_OWNER_OR_MODERATOR_ONLY, "Group owner only")
}

private fun checkMember(g: StubGroup, user: StubUser) {
    if (user.id !in g.memberIds) throw ApiError(403, Codes.INVALID_PARAMETER, "Group members only")
}

/** A limit of school type or gender is set when its value is a real one (the app sends −1 for none). */
private fun limited(value: Int?) = value != null && value >= 0

/** Whether [user] may join [g]: the errors the server answers a join with. */
private fun StubServer.checkCanJoin(g: StubGroup, user: StubUser) {
    if (user.id in g.bannedIds) throw ApiError(403, BANNED_FROM_GROUP, "Banned from this group")
    val owner = users[g.ownerId]
    if (owner != null && user.id in owner.blocks) throw ApiError(403, GROUP_OWNER_BLOCKED_YOU, "The group owner blocked you")
    if (g.onlyVerifiedAge && !user.idVerified)
        throw ApiError(403, ONLY_AGE_VERIFIED_USER_CAN_JOIN_GROUP, "Only age-verified users can join")
    if (limited(g.gender) && user.gender != g.gender) throw ApiError(403, Codes.INVALID_PARAMETER, "Group limited by gender")
    if (limited(g.schoolType) && user.schoolType != g.schoolType) throw ApiError(403, Codes.INVALID_PARAMETER, "Group limited by school")
    if (!g.place.isNullOrEmpty() && user.prefecture != g.place) throw ApiError(403, Codes.INVALID_PARAMETER, "Group limited by place")
    if (g.memberIds.count { it in users } >= MAX_GROUP_MEMBERS) throw ApiError(403, GROUP_IS_FULL, "Group is full")
}

/** The group settings [user] keeps for [g]. */
private fun StubServer.groupSettingOf(g: StubGroup, userId: Long, key: String): Boolean =
    groupState.notificationSettings[g.id to userId]?.get(key) ?: true

private fun StubServer.groupSettingsJson(g: StubGroup, user: StubUser) =
    mapOf("setting" to GROUP_SETTING_KEYS.associateWith { groupSettingOf(g, user.id, it) })

/** Users of [ids] in order, after [fromId] when given (the last user of the previous page), one page. */
private fun StubServer.pageAfter(ids: Collection<Long>, fromId: Long?, viewer: StubUser): List<StubUser> {
    val listed = ids.mapNotNull { users[it] }.filter { !blockedBetween(viewer, it) }
    val start = if (fromId == null) 0 else listed.indexOfFirst { it.id == fromId } + 1
    return listed.drop(start).take(MEMBER_PAGE_SIZE)
}

/** The creation and edit parts the app sends (CreateGroupActivity through GroupInteractor). */
private fun StubServer.applyGroupParts(c: Call, g: StubGroup) {
    c.param("topic")?.let { if (it.isBlank()) throw ApiError.invalid("topic") else g.topic = it }
    c.param("description")?.let { g.description = it }
    c.bool("secret")?.let { g.secret = it }
    c.bool("is_private")?.let { g.isPrivate = it }
    c.bool("only_verified_age")?.let { g.onlyVerifiedAge = it }
    c.param("place")?.let { g.place = it.ifEmpty { null } }
    c.int("school_type")?.let { g.schoolType = it }
    c.int("gender")?.let { g.gender = it }
    c.long("group_category_id")?.let { g.categoryId = it }
    c.file("cover_image")?.let { g.coverImage = storeMedia(it) }
    if (g.onlyVerifiedAge && !c.me.idVerified)
        throw ApiError(403, ONLY_AGE_VERIFIED_USER_CAN_JOIN_GROUP, "Only age-verified users can limit a group by age")
    g.updatedAt = now()
}

/** A JPEG of [width]x[height] in a colour computed from [seed]. */
fun computedJpeg(seed: String, width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color(seed.hashCode() and 0xFFFFFF)
    graphics.fillRect(0, 0, width, height)
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

fun StubServer.groupRoutes() {
    // ---- a group's page ----

    route("GET", "v1/groups/{id}") { c ->
        mapOf("group" to groupJson(groupOr404(c.pathLong("id")), c.me))
    }

    route("GET", "v1/groups/user_group_list") { c ->
        val me = c.me
        val userId = c.long("user_id") ?: throw ApiError.invalid("user_id")
        val page = c.int("page") ?: 0
        if (page < 0) throw ApiError.invalid("page")
        mapOf("groups" to content.groups.asSequence()
            .filter { userId in it.memberIds && (!it.secret || me.id in it.memberIds) }
            .filter { g -> users[g.ownerId]?.let { !blockedBetween(me, it) } ?: false }
            .sortedWith(compareByDescending<StubGroup> { it.updatedAt }.thenByDescending { it.id })
            .drop(page * MEMBER_PAGE_SIZE).take(MEMBER_PAGE_SIZE)
            .map { groupJson(it, me) }.toList())
    }

    route("GET", "v1/groups/unread_status") { null }

    // Private and secret groups show their posts to members only; newest first, or oldest first with reverse.
    // Reading a group post marks it and the group's older posts read.
    route("POST", "v1/posts/{id}/read") { c ->
        val post = content.posts.find { it.id == c.pathLong("id") } ?: throw ApiError.notFound("post")
        val g = groupOr404(post.groupId ?: throw ApiError.invalid("id"))
        checkMember(g, c.me)
        groupState.readPostIds.getOrPut(c.me.id) { HashSet() } += content.posts.filter { it.groupId == g.id && it.id <= post.id }.map { it.id }
        null
    }

    route("GET", "v1/groups/{id}/top_members") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        val postsBy = { u: StubUser -> content.posts.count { it.groupId == g.id && it.userId == u.id } }
        mapOf("users" to g.memberIds.mapNotNull { users[it] }
            .filter { it.id != me.id && !blockedBetween(me, it) }
            .sortedByDescending(postsBy).take(TOP_MEMBERS).map { userJson(it, me) })
    }

    // ---- create, edit (signed) ----

    route("POST", "v2/groups/new") { c ->
        checkSignature(c)
        val me = c.me
        val g = StubGroup(content.newId(), me.id, c.required("topic"), now())
        applyGroupParts(c, g)
        content.groups += g
        users.values.filter { me.id in it.followings && settingOf(it, "follower_group_create") }
            .forEach { recordActivity(it.id, "group_created", me.id, groupId = g.id) }
        mapOf("group_id" to g.id)
    }

    route("POST", "v2/groups/{id}/update") { c ->
        checkSignature(c)
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        applyGroupParts(c, g)
        mapOf("group" to groupJson(g, c.me))
    }

    route("POST", "v1/groups/{id}/remove_cover") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        g.coverImage = null
        g.updatedAt = now()
        null
    }

    // ---- join, request, leave ----

    // A private group takes a join request that its owner and moderators answer.
    route("POST", "v1/groups/{id}/join") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        if (me.id !in g.memberIds && me.id !in g.pendingIds) {
            checkCanJoin(g, me)
            if (g.isPrivate) {
                g.pendingIds += me.id
                (listOf(g.ownerId) + g.moderatorIds).filter { groupSettingOf(g, it, "notification_group_request") }
                    .forEach { recordActivity(it, "group_request", me.id, groupId = g.id) }
            } else {
                g.memberIds += me.id
            }
        }
        mapOf("group" to groupJson(g, me))
    }

    // Leaving withdraws a request; the owner leaving deletes the group.
    route("DELETE", "v1/groups/{id}/leave") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        when (me.id) {
            g.ownerId -> {
                content.groups -= g
                content.posts.removeAll { it.groupId == g.id }
                content.activities.removeAll { it.groupId == g.id }
                content.socialShares.removeAll { it.groupId == g.id }
            }
            in g.pendingIds -> g.pendingIds -= me.id
            in g.memberIds -> {
                g.memberIds -= me.id
                g.moderatorIds -= me.id
            }
            else -> throw ApiError(403, Codes.INVALID_PARAMETER, "Not a member")
        }
        null
    }

    // ---- moderation ----

    route("POST", "v1/groups/{id}/accept/{userId}") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        val userId = c.pathLong("userId")
        if (userId !in g.pendingIds) throw ApiError.invalid("userId")
        g.pendingIds -= userId
        g.memberIds += userId
        recordActivity(userId, "group_accepted", c.me.id, groupId = g.id)
        null
    }

    route("POST", "v1/groups/{id}/decline/{userId}") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        if (!g.pendingIds.remove(c.pathLong("userId"))) throw ApiError.invalid("userId")
        null
    }

    // Moderators may ban members and requesters; only the owner may ban a moderator; nobody bans the owner.
    route("POST", "v1/groups/{id}/ban/{userId}") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        val userId = c.pathLong("userId")
        if (userId == g.ownerId || userId == c.me.id) throw ApiError.invalid("userId")
        if (userId in g.moderatorIds) checkOwner(g, c.me)
        g.memberIds -= userId
        g.pendingIds -= userId
        g.moderatorIds -= userId
        g.bannedIds += userId
        null
    }

    route("POST", "v1/groups/{id}/unban/{userId}") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        g.bannedIds -= c.pathLong("userId")
        null
    }

    route("GET", "v1/groups/{id}/ban_list") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkStaff(g, c.me)
        val page = c.int("page") ?: 0
        mapOf("users" to g.bannedIds.mapNotNull { users[it] }.drop(page * MEMBER_PAGE_SIZE).take(MEMBER_PAGE_SIZE)
            .map { userJson(it, c.me) })
    }

    route("POST", "v1/groups/{group_id}/fire/{user_id}") { c ->
        val g = groupOr404(c.pathLong("group_id"))
        checkOwner(g, c.me)
        if (!g.moderatorIds.remove(c.pathLong("user_id"))) throw ApiError.invalid("user_id")
        null
    }

    route("POST", "v1/groups/{group_id}/deputize/mass") { c ->
        val g = groupOr404(c.pathLong("group_id"))
        checkOwner(g, c.me)
        val ids = c.params("user_ids[]").map { it.toLongOrNull() ?: throw ApiError.invalid("user_ids") }
            .filter { it != g.ownerId && it !in g.moderatorIds }
        if (ids.isEmpty() || ids.any { it !in g.memberIds }) throw ApiError.invalid("user_ids")
        if (g.moderatorIds.size + ids.size > MAX_GROUP_MODERATORS) throw ApiError.invalid("user_ids")
        g.moderatorIds += ids
        ids.forEach { recordActivity(it, "group_promote", c.me.id, groupId = g.id) }
        null
    }

    // Members (the owner apart, shown on its own) by page; requests for the owner and moderators, after from_id.
    route("GET", "v1/groups/{id}/members") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        val list = if (c.bool("pending") == true) {
            checkStaff(g, me)
            pageAfter(g.pendingIds, c.long("from_id"), me)
        } else {
            val page = c.int("page") ?: 0
            if (page < 0) throw ApiError.invalid("page")
            g.memberIds.filter { it != g.ownerId }.mapNotNull { users[it] }.filter { !blockedBetween(me, it) }
                .drop(page * MEMBER_PAGE_SIZE).take(MEMBER_PAGE_SIZE)
        }
        mapOf("users" to list.map { userJson(it, me) })
    }

    // Members by nickname, or the moderators (mode=moderator), after from_id.
    route("GET", "v2/groups/{id}/members") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        val keyword = c.param("keyword")?.trim()?.takeIf { it.isNotEmpty() }
        val ids = if (c.param("mode") == "moderator") g.moderatorIds.filter { it in g.memberIds }
            else g.memberIds.filter { id -> keyword == null || users[id]?.nickname?.contains(keyword, ignoreCase = true) == true }
        mapOf("group_users" to pageAfter(ids, c.long("from_id"), me).map { mapOf("user" to userJson(it, me)) })
    }

    route("POST", "v1/groups/{id}/invite") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        checkMember(g, me)
        c.params("user_ids").mapNotNull { it.toLongOrNull()?.let { id -> users[id] } }
            .filter { it.id !in g.memberIds && it.id !in g.bannedIds && !blockedBetween(me, it) }
            .forEach { recordActivity(it.id, "group_invite", me.id, groupId = g.id) }
        null
    }

    // ---- ownership ----

    route("POST", "v2/groups/{id}/transfer") { c ->
        checkSignature(c)
        val g = groupOr404(c.pathLong("id"))
        checkOwner(g, c.me)
        val userId = c.long("user_id") ?: throw ApiError.invalid("user_id")
        if (userId == g.ownerId || userId !in g.memberIds) throw ApiError.invalid("user_id")
        g.ownerId = userId
        g.moderatorIds -= userId
        recordActivity(userId, "group_ownership", c.me.id, groupId = g.id)
        null
    }

    route("POST", "v1/groups/{id}/take_over") { c ->
        val me = c.me
        val g = groupOr404(c.pathLong("id"))
        checkMember(g, me)
        if (me.id == g.ownerId || !groupSeizable(g)) throw ApiError(403, Codes.INVALID_PARAMETER, "The owner is active")
        g.ownerId = me.id
        g.moderatorIds -= me.id
        null
    }

    // ---- notification settings, SNS shares ----

    route("GET", "v2/notification_settings/groups/{id}") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkMember(g, c.me)
        groupSettingsJson(g, c.me)
    }

    route("POST", "v2/notification_settings/groups/{id}") { c ->
        val g = groupOr404(c.pathLong("id"))
        checkMember(g, c.me)
        val setting = groupState.notificationSettings.getOrPut(g.id to c.me.id) { HashMap() }
        GROUP_SETTING_KEYS.forEach { key ->
            when (c.int(key)) {
                null -> {}
                1 -> setting[key] = true
                0 -> setting[key] = false
                else -> throw ApiError.invalid(key)
            }
        }
        groupSettingsJson(g, c.me)
    }

    route("POST", "v2/groups/{group_id}/social_shared") { c ->
        val g = groupOr404(c.pathLong("group_id"))
        content.socialShares += StubSocialShare(content.newId(), c.me.id, c.required("sns_name"), g.id, now())
        null
    }

    route("GET", "v2/groups/{group_id}/social_shared_users") { c ->
        socialSharedUsers(c, groupOr404(c.pathLong("group_id")).id)
    }

    // ---- the cover search's outside hosts ----

    // Flickr photos.search: per_page photos of the page asked, computed from the text (ten per word, at most 50).
    route("GET", "api.flickr.com/services/rest", auth = false, versionCheck = false) { c ->
        if (c.required("method") != "flickr.photos.search") throw ApiError.invalid("method")
        val text = c.required("text").trim()
        val perPage = (c.int("per_page") ?: 100).coerceIn(1, 500)
        val page = (c.int("page") ?: 1).coerceAtLeast(1)
        val total = (text.split(Regex("\\s+")).count { it.isNotEmpty() } * 10).coerceAtMost(50)
        val photos = ((page - 1) * perPage until minOf(page * perPage, total)).map { index ->
            val id = (text + index).hashCode().toLong() and 0xFFFFFFFFL
            mapOf("id" to id.toString(), "secret" to md5Hex(text + index).take(10), "server" to (index % 10 + 1).toString(),
                "farm" to index % 9 + 1, "title" to "$text $index")
        }
        mapOf("photos" to mapOf("page" to page, "perpage" to perPage, "total" to total, "photo" to photos), "stat" to "ok")
    }

    (1..9).forEach { farm ->
        route("GET", "farm$farm.staticflickr.com/{server}/{file}", auth = false, versionCheck = false) { c ->
            val file = c.pathParams.getValue("file")
            if (!file.endsWith(".jpg")) throw ApiError.notFound(file)
            Raw(computedJpeg(file, 400, 200), "image/jpeg")
        }
    }

    // Keyphrases of a sentence scored 0-100: the longest word scores 100, the others by length.
    route("GET", "jlp.yahooapis.jp/KeyphraseService/V1/extract", auth = false, versionCheck = false) { c ->
        val words = c.required("sentence").split(Regex("[\\s\\p{Punct}]+")).filter { it.isNotEmpty() }.distinct()
        val longest = words.maxOfOrNull { it.length } ?: return@route emptyMap<String, Int>()
        words.associateWith { it.length * 100 / longest }
    }
}
