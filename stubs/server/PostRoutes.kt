package stubserver

/*
 * The stand-in backend's post endpoints (see StubServer.kt): creating posts (text, images, a
 * video uploaded through a presigned URL, a survey, replies and mentions, reposts, group shares),
 * reading them (one post, threads, several posts, reposts, likers, hashtags, tag suggestions, my
 * posts, a group's timeline), likes with the daily quota of users who are not VIP, survey votes,
 * pins, deletions, and the YouTube Data API's videos list and YouTube's thumbnails under the
 * outside host. Posts live in ContentState.posts (StartRoutes.kt); what they carry beyond StubPost
 * is kept here in [PostState], by post id. Likes, replies, mentions and reposts are recorded as
 * the activities the news tab lists.
 */

/** A post's survey: [choices] in order, each with the ids of its voters. */
class StubSurvey(val id: Long, val multipleChoice: Boolean) {
    val choices = mutableListOf<StubSurveyChoice>()
}

class StubSurveyChoice(val id: Long, val label: String) {
    val voters = linkedSetOf<Long>()
}

/** What a post carries beyond StubPost, and the state of likes, pins and video uploads. */
class PostState {
    val surveys = HashMap<Long, StubSurvey>()
    /** Video URLs by post id. */
    val videos = HashMap<Long, List<String>>()
    /** The post a repost shares, by post id. */
    val sharedPosts = HashMap<Long, Long>()
    /** The group a group-share post shares, by post id. */
    val sharedGroups = HashMap<Long, Long>()
    /** Mentioned user ids by post id. */
    val mentions = HashMap<Long, List<Long>>()
    /** The post each user pinned on their profile, and each group's pinned post. */
    val pinnedByUser = HashMap<Long, Long>()
    val pinnedByGroup = HashMap<Long, Long>()
    /** When each user liked (epoch seconds), for the daily quota. */
    val likeTimes = HashMap<Long, MutableList<Long>>()
    /** Likes a user who is not VIP may give in a day (QuotaLimitExceeded beyond). */
    var dailyLikeQuota = 100
    /** Presigned upload tokens and the file names they were given for; uploaded videos' URLs by file name. */
    val uploadTokens = HashMap<String, String>()
    val uploadedVideos = HashMap<String, String>()
    /** Titles of the YouTube videos the YouTube Data API stand-in knows, by video id. */
    val youtubeTitles = HashMap<String, String>()
}

private const val QUOTA_LIMIT_EXCEEDED = -343
private const val DAY_SECONDS = 24 * 3600L
private const val POST_PAGE_SIZE = 50

fun StubServer.postOr404(id: Long): StubPost = content.posts.find { it.id == id } ?: throw ApiError.notFound("post $id")

/** Adds what [PostState] holds of [p] to its JSON (postJson calls this). */
fun StubServer.addPostExtras(p: StubPost, viewer: StubUser?, json: MutableMap<String, Any?>) {
    postState.surveys[p.id]?.let { s ->
        json["survey"] = mapOf(
            "id" to s.id,
            "votes_count" to s.choices.sumOf { it.voters.size },
            "voted" to (viewer != null && s.choices.any { viewer.id in it.voters }),
            "multiple_choice" to s.multipleChoice,
            "choices" to s.choices.map { mapOf("id" to it.id, "label" to it.label, "votes_count" to it.voters.size) }
        )
    }
    postState.videos[p.id]?.let { urls ->
        json["videos"] = urls.mapIndexed { i, url -> mapOf("id" to p.id * 10 + i, "url" to url, "thumbnail_url" to url, "completed" to true) }
    }
    postState.mentions[p.id]?.let { ids -> json["mentions"] = ids.mapNotNull { users[it] }.map { userJson(it, viewer) } }
    val sharedPost = postState.sharedPosts[p.id]?.let { id -> content.posts.find { it.id == id } }
    val sharedGroup = postState.sharedGroups[p.id]?.let { id -> content.groups.find { it.id == id } }
    if (sharedPost != null || sharedGroup != null) {
        json["shareable"] = mapOf("post" to sharedPost?.let { postJson(it, viewer, false) }, "group" to sharedGroup?.let { groupJson(it, viewer) })
    }
    p.groupId?.let { id -> content.groups.find { it.id == id } }?.let { json["group"] = groupJson(it, viewer) }
}

/** The first page of a profile's or group's timeline starts with its pinned post, marked is_pinned. */
fun StubServer.withPinned(c: Call, page: Map<String, Any?>, pinnedId: Long?): Map<String, Any?> {
    val pinned = pinnedId?.let { id -> content.posts.find { it.id == id } }
    if (pinned == null || c.long("from_post_id") != null) return page
    @Suppress("UNCHECKED_CAST")
    val posts = (page["posts"] as List<Map<String, Any?>>).filter { it["id"] != pinned.id }
    return mapOf("posts" to listOf(postJson(pinned, c.me) + ("is_pinned" to true)) + posts)
}

/** Newest first, older than from_post_id, at most number (or 50). */
private fun StubServer.postList(c: Call, posts: Sequence<StubPost>, oldestFirst: Boolean = false): Map<String, Any?> {
    val from = c.long("from_post_id")
    val size = (c.int("number") ?: POST_PAGE_SIZE).coerceIn(1, 200)
    val me = c.me
    val visible = posts.filter { p -> users[p.userId]?.let { !blockedBetween(me, it) } ?: false }
    val page = if (oldestFirst) visible.filter { from == null || it.id > from }.sortedBy { it.id }
    else visible.filter { from == null || it.id < from }.sortedByDescending { it.id }
    return mapOf("posts" to page.take(size).map { postJson(it, me) }.toList())
}

/** The root of [p]'s thread. */
private fun StubServer.rootOf(p: StubPost): Long = p.conversationId ?: p.id

/** Records the like, reply, mention and repost notifications a new post [p] gives. */
private fun StubServer.notifyForPost(p: StubPost) {
    val parent = p.inReplyTo?.let { id -> content.posts.find { it.id == id } }
    parent?.let { recordActivity(it.userId, "reply", p.userId, p.id) }
    postState.mentions[p.id].orEmpty().filter { it != parent?.userId }.forEach { recordActivity(it, "reply", p.userId, p.id) }
}

/** A new post of [me] from a create request's common parts. */
private fun StubServer.newPost(c: Call, me: StubUser, type: String?): StubPost {
    val text = c.param("text")
    if (text != null && text.length > 200) throw ApiError.invalid("text")
    val p = StubPost(content.newId(), me.id, text, now())
    p.postType = type
    p.fontSize = c.int("font_size") ?: 0
    p.color = c.int("color") ?: 0
    c.long("group_id")?.let { id ->
        val group = content.groups.find { it.id == id } ?: throw ApiError.notFound("group $id")
        if (me.id !in group.memberIds) throw ApiError.invalid("group_id")
        p.groupId = id
    }
    c.long("in_reply_to")?.let { id ->
        val parent = postOr404(id)
        p.inReplyTo = parent.id
        p.conversationId = rootOf(parent)
    }
    val mentions = c.params("mention_ids[]").mapNotNull { it.toLongOrNull() }.filter { it in users && it != me.id }.distinct()
    if (mentions.isNotEmpty()) postState.mentions[p.id] = mentions
    return p
}

fun StubServer.postRoutes() {

    // ---- creating ----

    route("POST", "v2/posts/new") { c ->
        checkSignature(c)
        val me = c.me
        val type = c.param("post_type")
        val p = newPost(c, me, type)
        (listOf("attachment") + (2..9).map { "attachment_$it" }).forEach { name -> c.file(name)?.let { p.attachments += storeMedia(it) } }
        val choices = c.params("choices[]").map { it.trim() }.filter { it.isNotEmpty() }
        if (type == "survey") {
            if (choices.size < 2) throw ApiError.invalid("choices[]")
            postState.surveys[p.id] = StubSurvey(content.newId(), false).also { s ->
                choices.forEach { s.choices += StubSurveyChoice(content.newId(), it) }
            }
        }
        c.param("video_file_name")?.let { name ->
            postState.videos[p.id] = listOf(postState.uploadedVideos[name] ?: throw ApiError.invalid("video_file_name"))
        }
        if (p.text.isNullOrBlank() && p.attachments.isEmpty() && p.id !in postState.videos) throw ApiError.invalid("text")
        content.posts += p
        notifyForPost(p)
        postJson(p, me)
    }

    route("POST", "v1/posts/repost") { c ->
        val me = c.me
        val original = postOr404(c.long("post_id") ?: throw ApiError.invalid("post_id"))
        // A repost of a repost shares the post it shares.
        val shared = postState.sharedPosts[original.id]?.let { id -> content.posts.find { it.id == id } } ?: original
        val p = newPost(c, me, "repost")
        postState.sharedPosts[p.id] = shared.id
        content.posts += p
        shared.reposters += me.id
        // The news tab opens the reposts list from the repost (RepostListFragment).
        recordActivity(shared.userId, "repost", me.id, p.id)
        notifyForPost(p)
        mapOf("post" to postJson(p, me))
    }

    route("POST", "v2/posts/new_share_post") { c ->
        checkSignature(c)
        val me = c.me
        if (c.required("shareable_type") != "Group") throw ApiError.invalid("shareable_type")
        val groupId = c.long("shareable_id") ?: throw ApiError.invalid("shareable_id")
        val group = content.groups.find { it.id == groupId } ?: throw ApiError.notFound("group $groupId")
        if (group.secret && me.id !in group.memberIds) throw ApiError.notFound("group $groupId")
        val p = newPost(c, me, "shareable_group")
        postState.sharedGroups[p.id] = group.id
        content.posts += p
        postJson(p, me)
    }

    route("GET", "v1/users/presigned_url") { c ->
        val name = c.required("video_file_name")
        val token = randomHex(12)
        postState.uploadTokens[token] = name
        mapOf("presigned_url" to "${baseUrl}uploads/$token")
    }

    route("POST", "uploads/{token}", auth = false, versionCheck = false) { c ->
        val name = postState.uploadTokens.remove(c.pathParams.getValue("token")) ?: throw ApiError.notFound("upload")
        if (c.body.isEmpty()) throw ApiError.invalid("body")
        val url = storeMedia(Part("file", name, "video/mp4", c.body))
        postState.uploadedVideos[name] = url
        Raw("ok".toByteArray(), "text/plain")
    }

    // ---- reading ----

    route("GET", "v2/posts/{id}") { c ->
        val p = postOr404(c.pathLong("id"))
        users[p.userId]?.takeIf { !blockedBetween(c.me, it) } ?: throw ApiError.notFound("post")
        mapOf("post" to postJson(p, c.me))
    }

    // The thread of a post: its root and every reply under it.
    route("GET", "v2/conversations/{id}") { c ->
        val root = rootOf(postOr404(c.pathLong("id")))
        postList(c, content.posts.asSequence().filter { it.id == root || it.conversationId == root }, c.bool("reverse") == true)
    }

    route("GET", "v2/posts/multiple") { c ->
        val ids = c.params("post_ids[]").mapNotNull { it.toLongOrNull() }.toSet()
        postList(c, content.posts.asSequence().filter { it.id in ids })
    }

    route("GET", "v2/posts/{id}/reposts") { c ->
        val id = postOr404(c.pathLong("id")).id
        postList(c, content.posts.asSequence().filter { postState.sharedPosts[it.id] == id })
    }

    route("GET", "v1/posts/{id}/likers") { c ->
        val p = postOr404(c.pathLong("id"))
        val from = c.long("from_id")
        val likers = p.likers.mapNotNull { users[it] }.filter { !blockedBetween(c.me, it) }.sortedByDescending { it.id }
            .filter { from == null || it.id < from }.take(POST_PAGE_SIZE)
        mapOf("users" to likers.map { userJson(it, c.me) }, "last_id" to likers.lastOrNull()?.id)
    }

    route("GET", "v2/posts/tags/{tag}") { c ->
        val tag = "#" + c.pathParams.getValue("tag").removePrefix("#")
        val pattern = Regex(Regex.escape(tag) + "(?![\\p{L}\\p{M}\\p{N}_])", RegexOption.IGNORE_CASE)
        postList(c, content.posts.asSequence().filter { it.groupId == null && pattern.containsMatchIn(it.text ?: "") })
    }

    // Tags of stored posts starting with the keyword, the most used first.
    route("POST", "v1/posts/recommended_tag") { c ->
        val keyword = c.param("tag").orEmpty().trim().removePrefix("#")
        val counts = content.posts.flatMap { p -> Regex("#([\\p{L}\\p{M}\\p{N}_]+)").findAll(p.text ?: "").map { it.groupValues[1] }.toSet() }
            .filter { it.startsWith(keyword, ignoreCase = true) }.groupingBy { it }.eachCount()
        mapOf("tags" to counts.entries.sortedByDescending { it.value }.take(20).map { mapOf("tag" to it.key, "post_hashtags_count" to it.value) })
    }

    route("GET", "v2/posts/mine") { c ->
        val me = c.me
        val withGroups = c.bool("include_group_post") ?: false
        postList(c, content.posts.asSequence().filter { it.userId == me.id && (withGroups || it.groupId == null) })
    }

    route("GET", "v2/posts/group_timeline") { c ->
        val group = content.groups.find { it.id == c.long("group_id") } ?: throw ApiError.notFound("group")
        if ((group.secret || group.isPrivate) && c.me.id !in group.memberIds) throw ApiError.invalid("group_id")
        withPinned(c, postList(c, content.posts.asSequence().filter { it.groupId == group.id }, c.bool("reverse") == true),
            postState.pinnedByGroup[group.id])
    }

    // ---- reacting ----

    route("POST", "v2/posts/like") { c ->
        val me = c.me
        val posts = c.params("post_ids[]").mapNotNull { it.toLongOrNull() }.distinct().map { postOr404(it) }.filter { me.id !in it.likers }
        if (posts.isEmpty()) throw ApiError.invalid("post_ids[]")
        val times = postState.likeTimes.getOrPut(me.id) { mutableListOf() }
        times.removeAll { it <= now() - DAY_SECONDS }
        if (!me.isVip(now()) && times.size + posts.size > postState.dailyLikeQuota)
            throw ApiError(403, QUOTA_LIMIT_EXCEEDED, "Like quota exceeded")
        posts.forEach { p ->
            p.likers += me.id
            times += now()
            recordActivity(p.userId, "like", me.id, p.id)
        }
        null
    }

    route("POST", "v1/posts/{id}/unlike") { c ->
        val p = postOr404(c.pathLong("id"))
        if (!p.likers.remove(c.me.id)) throw ApiError.invalid("id")
        content.activities.removeAll { it.type == "like" && it.postId == p.id && it.actorId == c.me.id }
        null
    }

    route("POST", "v2/surveys/{id}/vote") { c ->
        val me = c.me
        val survey = postState.surveys.values.find { it.id == c.pathLong("id") } ?: throw ApiError.notFound("survey")
        val choice = survey.choices.find { it.id == c.long("choice_id") } ?: throw ApiError.invalid("choice_id")
        if (!survey.multipleChoice && survey.choices.any { me.id in it.voters }) throw ApiError.invalid("choice_id")
        choice.voters += me.id
        null
    }

    // ---- pins, deletion, group roles ----

    route("PUT", "v2/posts/pinned_post") { c ->
        val p = postOr404(c.long("post_id") ?: throw ApiError.invalid("post_id"))
        if (p.userId != c.me.id || p.groupId != null) throw ApiError.invalid("post_id")
        postState.pinnedByUser[c.me.id] = p.id
        null
    }

    route("DELETE", "v2/posts/pinned_post") { c ->
        postState.pinnedByUser.remove(c.me.id)
        null
    }

    route("PUT", "v2/posts/group_pinned_post") { c ->
        val group = staffGroup(c, c.long("group_id"))
        val p = postOr404(c.long("post_id") ?: throw ApiError.invalid("post_id"))
        if (p.groupId != group.id) throw ApiError.invalid("post_id")
        postState.pinnedByGroup[group.id] = p.id
        null
    }

    route("DELETE", "v2/posts/group_pinned_post") { c ->
        postState.pinnedByGroup.remove(staffGroup(c, c.long("group_id")).id)
        null
    }

    // One's own posts, or a group's posts by its staff (not the owner's or a moderator's, unless one's own).
    route("POST", "v2/posts/mass_destroy") { c ->
        val me = c.me
        val posts = c.params("posts_ids[]").mapNotNull { it.toLongOrNull() }.map { postOr404(it) }
        if (posts.isEmpty()) throw ApiError.invalid("posts_ids[]")
        posts.forEach { p ->
            val group = p.groupId?.let { id -> content.groups.find { it.id == id } }
            val staffRemoves = group != null && (me.id == group.ownerId || me.id in group.moderatorIds) &&
                p.userId != group.ownerId && p.userId !in group.moderatorIds
            if (p.userId != me.id && !staffRemoves) throw ApiError.invalid("posts_ids[]")
        }
        val ids = posts.map { it.id }.toSet()
        content.posts.removeAll { it.id in ids }
        content.activities.removeAll { it.postId in ids }
        null
    }

    // ---- the YouTube Data API (www.googleapis.com under the outside host) ----

    route("GET", "www.googleapis.com/youtube/v3/videos", auth = false, versionCheck = false) { c ->
        val ids = c.required("id").split(',')
        mapOf("items" to ids.mapNotNull { id -> postState.youtubeTitles[id]?.let { mapOf("id" to id, "snippet" to mapOf("title" to it)) } })
    }

    // YouTube's video thumbnails (i.ytimg.com under the outside host): a plain image per video id.
    route("GET", "i.ytimg.com/vi/{id}/{file}", auth = false, versionCheck = false) { c ->
        val (width, height) = when (c.pathParams.getValue("file")) {
            "default.jpg" -> 120 to 90
            "mqdefault.jpg" -> 320 to 180
            else -> throw ApiError.notFound(c.pathParams.getValue("file"))
        }
        Raw(computedJpeg(c.pathParams.getValue("id"), width, height), "image/jpeg")
    }
}

/** The group [groupId] if the caller owns or moderates it. */
private fun StubServer.staffGroup(c: Call, groupId: Long?): StubGroup {
    val group = content.groups.find { it.id == groupId } ?: throw ApiError.notFound("group")
    if (c.me.id != group.ownerId && c.me.id !in group.moderatorIds) throw ApiError.invalid("group_id")
    return group
}
