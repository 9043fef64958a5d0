package stubserver

/*
 * The stand-in backend's profile, social graph and discovery endpoints (see StubServer.kt): the
 * screenshot notice, footprints, reviews and their moderation, the four
 * reports and their screenshots, and the user rankings. The follow quota (QuotaLimitExceeded)
 * is checked in StubServer.follow through [checkFollowQuota]; footprints are recorded by the
 * profile route (AccountRoutes.kt) through [recordFootprint]. Paths are HimabuApi's.
 */

/** A visit of [visitorId] to [ownerId]'s profile. Times are epoch seconds. */
class StubFootprint(val id: Long, val ownerId: Long, val visitorId: Long, val visitedAt: Long)

/** A review [reviewerId] wrote about [userId]; pending ([active] false) until [userId] approves it. */
class StubReview(val id: Long, val userId: Long, val reviewerId: Long, var comment: String, val createdAt: Long) {
    var active: Boolean = false
}

/** A report of a user, post, group or chat room ([type] is the path's collection) with its screenshots. */
class StubReport(val id: Long, val reporterId: Long, val type: String, val targetId: Long, val categoryId: Long, val reason: String?) {
    var opponentId: Long? = null
    /** The screenshot URLs by slot (screenshot, screenshot_2 ... screenshot_4). */
    val screenshots = arrayOfNulls<String>(4)
}

/** State of the social endpoints (guarded by the StubServer). */
class SocialState {
    val footprints = mutableListOf<StubFootprint>()
    val reviews = mutableListOf<StubReview>()
    val reports = mutableListOf<StubReport>()
    /** Follows a user who is not VIP may make in a day (QuotaLimitExceeded past it). */
    var followQuotaPerDay: Int = 100
}

private const val DAY_SECONDS = 24 * 3600L
private const val REVIEW_PAGE_SIZE = 30
private const val FOOTPRINT_PAGE_SIZE = 50
private const val RANKING_SIZE = 50

/** A user who is not VIP gets QuotaLimitExceeded once they followed [SocialState.followQuotaPerDay] users in a day. */
fun StubServer.checkFollowQuota(me: StubUser) {
    if (me.isVip(now())) return
    val since = now() - DAY_SECONDS
    val today = content.activities.count { it.actorId == me.id && it.createdAt >= since && (it.type == "follow" || it.type == "follow_request") }
    if (today >= social.followQuotaPerDay) throw ApiError(429, Codes.QUOTA_LIMIT_EXCEEDED, "Follow quota exceeded")
}

/** [visitor] opened [owner]'s profile: a footprint, unless the visitor is VIP with invisible footprints on. */
fun StubServer.recordFootprint(visitor: StubUser, owner: StubUser) {
    if (visitor.id == owner.id) return
    if (visitor.isVip(now()) && settingOf(visitor, "vip_invisible_footprint")) return
    social.footprints += StubFootprint(content.newId(), owner.id, visitor.id, now())
    recordActivity(owner.id, "footprint", visitor.id)
}

private fun StubServer.reviewJson(r: StubReview, viewer: StubUser): Map<String, Any?> = linkedMapOf(
    "id" to r.id,
    "comment" to r.comment,
    "user" to users[r.userId]?.let { userJson(it, viewer) },
    "reviewer" to users[r.reviewerId]?.let { userJson(it, viewer) },
    "created_at" to r.createdAt,
    "mutual_review" to social.reviews.any { it.active && it.userId == r.reviewerId && it.reviewerId == r.userId }
)

/** Newest first, older than from_id, blocked users left out. */
private fun StubServer.reviewPage(c: Call, filter: (StubReview) -> Boolean): Map<String, Any?> {
    val me = c.me
    val from = c.long("from_id")
    return mapOf("reviews" to social.reviews.asSequence()
        .filter { (from == null || it.id < from) && filter(it) }
        .filter { r -> listOf(r.userId, r.reviewerId).all { id -> users[id]?.let { !blockedBetween(me, it) } ?: false } }
        .sortedByDescending { it.id }
        .take(REVIEW_PAGE_SIZE)
        .map { reviewJson(it, me) }
        .toList())
}

/** Keeps a report of the [type] item [targetId] (category_id, reason, opponent_id) and answers its report_id. */
private fun StubServer.report(c: Call, type: String, targetId: Long): Map<String, Any?> {
    val categoryId = c.long("category_id") ?: throw ApiError.invalid("category_id")
    val report = StubReport(content.newId(), c.me.id, type, targetId, categoryId, c.param("reason"))
    report.opponentId = c.long("opponent_id")
    social.reports += report
    return mapOf("report_id" to report.id)
}

fun StubServer.socialRoutes() {
    userJsonExtras += { u, viewer, json ->
        json["reviews_count"] = social.reviews.count { it.userId == u.id && it.active }
        if (viewer?.id == u.id) json["unapproved_reviews_count"] = social.reviews.count { it.userId == u.id && !it.active }
    }

    // A profile's groups tab: the groups the user is a member of, secret ones only to fellow members.
    // A screenshot of someone's profile tells its owner (a safety notice).
    route("POST", "v2/users/{id}/screenshot_notification") { c ->
        val owner = userOr404(c.pathLong("id"))
        if (owner.id == c.me.id) throw ApiError.invalid("id")
        recordActivity(owner.id, "profile_screenshot", c.me.id)
        null
    }

    // ---- footprints: the visitors of my profile, or (mode=visiting) the profiles I visited ----

    route("GET", "v2/users/footprints") { c ->
        val me = c.me
        val visiting = when (c.param("mode")) {
            null, "" -> false
            "visiting" -> true
            else -> throw ApiError.invalid("mode")
        }
        val from = c.long("from_id")
        val number = (c.int("number") ?: FOOTPRINT_PAGE_SIZE).coerceIn(1, 100)
        mapOf("footprints" to social.footprints.asSequence()
            .filter { (if (visiting) it.visitorId else it.ownerId) == me.id && (from == null || it.id < from) }
            .sortedByDescending { it.id }
            .mapNotNull { f ->
                users[if (visiting) f.ownerId else f.visitorId]?.takeIf { !blockedBetween(me, it) }
                    ?.let { mapOf("id" to f.id, "user" to userJson(it, me), "visited_at" to f.visitedAt) }
            }
            .take(number)
            .toList())
    }

    // Deletes a footprint the user left (VIP only).
    route("DELETE", "v2/users/{user_id}/footprints/{footprint_id}") { c ->
        val me = c.me
        if (c.pathLong("user_id") != me.id) throw ApiError.invalid("user_id")
        if (!me.isVip(now())) throw ApiError(403, Codes.NOT_A_VIP_USER, "VIP users only")
        val id = c.pathLong("footprint_id")
        if (!social.footprints.removeAll { it.id == id && it.visitorId == me.id }) throw ApiError.notFound("footprint")
        null
    }

    // ---- reviews ("letters") ----

    route("GET", "v1/users/reviews/mine") { c ->
        reviewPage(c) { it.reviewerId == c.me.id }
    }

    // Approved reviews about a user; not_active=true: the pending ones, for that user only.
    route("GET", "v1/users/reviews/{id}") { c ->
        val user = userOr404(c.pathLong("id"))
        val pending = c.bool("not_active") ?: false
        if (pending && user.id != c.me.id) throw ApiError.invalid("not_active")
        if (blockedBetween(c.me, user)) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
        reviewPage(c) { it.userId == user.id && it.active != pending }
    }

    // One review per writer and user: writing again replaces the comment and waits for approval again.
    route("POST", "v2/users/reviews/{id}") { c ->
        checkSignature(c)
        val me = c.me
        val user = otherUserOf(c, "id")
        if (blockedBetween(me, user)) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
        val comment = c.required("comment").trim()
        if (comment.isEmpty()) throw ApiError.invalid("comment")
        val review = social.reviews.find { it.userId == user.id && it.reviewerId == me.id }
            ?: StubReview(content.newId(), user.id, me.id, comment, now()).also { social.reviews += it }
        review.comment = comment
        review.active = false
        recordActivity(user.id, "review_pending", me.id)
        null
    }

    // The reviewed user approves pending reviews or rejects (deletes) any review about them.
    route("POST", "v1/users/reviews/mass_update") { c ->
        val me = c.me
        val approve = when (c.required("action")) {
            "approve" -> true
            "reject" -> false
            else -> throw ApiError.invalid("action")
        }
        val ids = c.params("reviews_ids[]").map { it.toLongOrNull() ?: throw ApiError.invalid("reviews_ids[]") }.toSet()
        if (ids.isEmpty()) throw ApiError.invalid("reviews_ids[]")
        val mine = social.reviews.filter { it.id in ids && it.userId == me.id }
        if (approve) mine.forEach { it.active = true } else social.reviews.removeAll(mine)
        null
    }

    // ---- reports: the report first, then up to four screenshots under its id ----

    route("POST", "v2/users/{id}/report") { c -> report(c, "users", otherUserOf(c, "id").id) }
    route("POST", "v2/posts/{id}/report") { c ->
        report(c, "posts", (content.posts.find { it.id == c.pathLong("id") } ?: throw ApiError.notFound("post")).id)
    }
    route("POST", "v2/groups/{id}/report") { c ->
        report(c, "groups", (content.groups.find { it.id == c.pathLong("id") } ?: throw ApiError.notFound("group")).id)
    }
    route("POST", "v2/chat_rooms/{id}/report") { c ->
        report(c, "chat_rooms", (content.chatRooms.find { it.id == c.pathLong("id") && c.me.id in it.memberIds }
            ?: throw ApiError.notFound("chat room")).id)
    }

    route("PUT", "v2/{type}/{type_id}/report/{report_id}") { c ->
        val report = social.reports.find {
            it.id == c.pathLong("report_id") && it.reporterId == c.me.id &&
                it.type == c.pathParams["type"] && it.targetId == c.pathLong("type_id")
        } ?: throw ApiError.notFound("report")
        // Each request may carry any of the four slots; the app sends one per request.
        val files = listOf("screenshot", "screenshot_2", "screenshot_3", "screenshot_4").map { c.file(it) }
        if (files.all { it == null }) throw ApiError.invalid("screenshot")
        files.forEachIndexed { i, part -> part?.let { report.screenshots[i] = storeMedia(it) } }
        mapOf("report_id" to report.id)
    }

    // ---- rankings ----

    // The users with the most followers, among those who joined in the last 30 days (one_month, the
    // rookies), the last 180 days (six_months) or ever (all_time); ties go to the earlier member.
    route("GET", "v1/users/ranking") { c ->
        val me = c.me
        val days = when (c.required("mode")) {
            "one_month" -> 30L
            "six_months" -> 180L
            "all_time" -> null
            else -> throw ApiError.invalid("mode")
        }
        val since = days?.let { now() - it * DAY_SECONDS }
        val followers = { u: StubUser -> users.values.count { u.id in it.followings } }
        mapOf("users" to users.values.asSequence()
            .filter { (since == null || it.createdAt >= since) && (it.banUntil == null || it.banUntil!! <= now()) && !blockedBetween(me, it) }
            .sortedWith(compareByDescending<StubUser> { followers(it) }.thenBy { it.id })
            .take(RANKING_SIZE)
            .map { userJson(it, me) }
            .toList())
    }
}

private fun StubServer.otherUserOf(c: Call, param: String): StubUser {
    val target = userOr404(c.pathLong(param))
    if (target.id == c.me.id) throw ApiError.invalid(param)
    return target
}
