/*
 * Registers account routes on a StubServer and serves them from its in-memory users map, where
 * each StubUser's followings, followRequests and blocks sets hold user ids that the routes read
 * and change in place. userJson and userResponse turn a user into a response map; the owner-only
 * fields appear only when the viewer is that user, and the following flags only for a different
 * signed-in viewer. Sign-up creates the user before applyProfile checks the submitted fields, and
 * removes the user again if that check throws an ApiError. Following a private user adds a pending
 * request instead of a following, and making a profile public turns every waiting request into a
 * following. Listings sort by descending user id and return fifty at a time; they give the last id
 * of the page as the next cursor only when more matches remain.
 */
package stubserver

/*
 * The stand-in backend's account, user and app-config endpoints (see StubServer.kt): sign-up,
 * the logins, profile and credential changes, account deletion, user look-ups, follows and
 * blocks, the server time and the remote app settings. Paths are HimabuApi's.
 */

private val EMAIL_PATTERN = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** A user as model/realm/User.kt reads it; fields only the owner may see are left out for others. */
fun StubServer.userJson(u: StubUser, viewer: StubUser?): LinkedHashMap<String, Any?> {
    val self = viewer?.id == u.id
    val now = now()
    val json = linkedMapOf<String, Any?>(
        "id" to u.id,
        "username" to u.username,
        "nickname" to u.nickname,
        "title" to u.title,
        "biography" to u.biography,
        "school_type" to u.schoolType,
        "grade" to u.grade,
        "gender" to u.gender,
        "prefecture" to u.prefecture,
        "profile_icon" to u.profileIcon,
        "profile_icon_thumbnail" to u.profileIcon,
        "cover_image" to u.coverImage,
        "cover_image_thumbnail" to u.coverImage,
        "is_private" to u.isPrivate,
        "qr_code" to u.qrCode,
        "line_connected" to false,
        "mobile_verified" to u.mobileVerified,
        "id_verified" to u.idVerified,
        "vip" to u.isVip(now),
        "mutual_chat" to u.mutualChat,
        "chat_required_id_check" to u.chatRequiredIdCheck,
        "followers_count" to users.values.count { u.id in it.followings },
        "followings_count" to u.followings.count { it in users },
        "created_at" to u.createdAt,
        "last_loggedin_at" to u.lastLoggedinAt
    )
    if (viewer != null && !self) {
        json["following"] = u.id in viewer.followings
        json["follow_pending"] = viewer.id in u.followRequests
        json["followed_by"] = viewer.id in u.followings
    }
    if (self) {
        json["uuid"] = u.uuid
        json["email"] = u.email
        json["email_confirmed"] = u.emailConfirmed
        json["mobile_number"] = u.mobileNumber
        json["birth_date"] = u.birthDate
        json["phone_on"] = u.phoneOn
        json["push_notification"] = u.pushNotification
        json["vip_until"] = u.vipUntil
        json["blocking_limit"] = u.blockingLimit
        json["ticket"] = u.ticket
    }
    userJsonExtras.forEach { it(u, viewer, json) }
    return json
}

/** A GetUserResponse: the user, plus the owner-only settings at the top level for the owner. */
fun StubServer.userResponse(u: StubUser, viewer: StubUser?): Map<String, Any?> {
    val json = linkedMapOf<String, Any?>("user" to userJson(u, viewer))
    if (viewer?.id == u.id) {
        json["uuid"] = u.uuid
        json["email"] = u.email
        json["email_confirmed"] = u.emailConfirmed
        json["twitter_id"] = null
        json["line_connected"] = false
        json["push_notification"] = u.pushNotification
        json["phone_on"] = u.phoneOn
        json["vip_until"] = u.vipUntil
        json["qr_code"] = u.qrCode
        json["blocking_limit"] = u.blockingLimit
        json["birth_date"] = u.birthDate
    }
    return json
}

/** A CreateUserResponse: sign-up reads id, the logins read user_id. */
private fun loginReply(user: StubUser, token: String) =
    linkedMapOf<String, Any?>("id" to user.id, "user_id" to user.id, "access_token" to token)

fun StubServer.userOr404(id: Long): StubUser = users[id] ?: throw ApiError.userNotFound()

private fun StubServer.applyProfile(u: StubUser, c: Call) {
    c.param("nickname")?.let {
        if (it.isBlank()) throw ApiError.invalid("nickname")
        u.nickname = it.trim()
    }
    c.param("username")?.let { name ->
        val wanted = name.trim()
        if (wanted.isEmpty() || wanted.any { it.isWhitespace() }) throw ApiError.invalid("username")
        if (users.values.any { it.id != u.id && it.username.equals(wanted, ignoreCase = true) })
            throw ApiError(400, Codes.SCREEN_NAME_TAKEN, "Screen name already taken")
        u.username = wanted
    }
    c.param("biography")?.let { u.biography = it }
    c.int("school_type")?.let { u.schoolType = it }
    c.int("grade")?.let { u.grade = it }
    c.int("gender")?.let { u.gender = it }
    c.param("prefecture")?.let { u.prefecture = it }
    c.file("profile_icon")?.takeIf { it.data.isNotEmpty() }?.let { u.profileIcon = storeMedia(it) }
    c.file("cover_image")?.takeIf { it.data.isNotEmpty() }?.let { u.coverImage = storeMedia(it) }
    c.bool("is_private")?.let { private ->
        u.isPrivate = private
        // Going public lets the waiting follow requests through.
        if (!private) {
            u.followRequests.forEach { id -> users[id]?.followings?.add(u.id) }
            u.followRequests.clear()
        }
    }
}

private fun StubServer.otherUser(c: Call, param: String = "id"): StubUser {
    val target = userOr404(c.pathLong(param))
    if (target.id == c.me.id) throw ApiError.invalid(param)
    return target
}

fun StubServer.follow(me: StubUser, target: StubUser) {
    if (me.id in target.blocks || target.id in me.blocks) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
    if (target.id in me.followings || me.id in target.followRequests) return
    checkFollowQuota(me)
    if (target.isPrivate) target.followRequests += me.id else me.followings += target.id
    recordActivity(target.id, if (target.isPrivate) "follow_request" else "follow", me.id)
}

private fun StubServer.deleteUser(user: StubUser) {
    revokeTokens(user.id)
    users.remove(user.id)
    content.forgetUser(user.id)
    users.values.forEach {
        it.followings -= user.id
        it.followRequests -= user.id
        it.blocks -= user.id
    }
}

private const val USER_PAGE_SIZE = 50

/** One page of [all] after the [cursor] query parameter (a user id), filtered by the body's user.keyword. */
private fun userPage(c: Call, cursor: String, all: List<StubUser>): Pair<List<StubUser>, Long?> {
    val from = c.long(cursor)
    val keyword = c.json?.getAsJsonObject("user")?.get("keyword")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
    val matching = all.asSequence()
        .filter { from == null || it.id < from }
        .filter { keyword.isNullOrEmpty() || it.nickname.contains(keyword, ignoreCase = true) || (it.username ?: "").contains(keyword, ignoreCase = true) }
        .sortedByDescending { it.id }
        .toList()
    val page = matching.take(USER_PAGE_SIZE)
    return page to (if (matching.size > USER_PAGE_SIZE) page.last().id else null)
}

/** The user whose follow lists are asked for: not one who blocks the viewer; a private one only to followers. */
private fun StubServer.listTarget(c: Call): StubUser {
    val target = userOr404(c.pathLong("id"))
    if (target.id == c.me.id) return target
    if (c.me.id in target.blocks) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
    if (target.isPrivate && target.id !in c.me.followings) throw ApiError(403, Codes.PRIVATE_USER, "Private user")
    return target
}

fun StubServer.accountRoutes() {
    // ---- settings host and server time ----

    route("GET", "settings.service.example/api/apps/{app}", auth = false, versionCheck = false) { c ->
        val app = c.pathParams.getValue("app")
        if (app !in appNames) throw ApiError(404, Codes.APPLICATION_NOT_FOUND, "Application not found")
        mapOf("app" to mapOf("name" to app, "settings" to LinkedHashMap(appSettings)))
    }

    route("GET", "settings.service.example/api/v2/banned_words", auth = false, versionCheck = false) {
        mapOf("ban_words" to banWords.map { (word, type) -> mapOf("word" to word, "type" to type) })
    }

    route("GET", "v2/users/timestamp", auth = false, versionCheck = false) { c ->
        mapOf("time" to now(), "ip_address" to c.remoteIp)
    }

    // ---- sign-up and logins ----

    route("POST", "api/v3/users", auth = false) { c ->
        val appVersion = c.required("app_version")
        checkAppVersion(appVersion)
        val uuid = checkSignature(c, withSharedKey = false)
        if (c.required("signed_version").trim() != hmacSha256Base64(hmacKey, "himabu_android/$appVersion"))
            throw ApiError.invalid("signed_version")
        val nickname = c.required("nickname")
        if (nickname.isBlank()) throw ApiError.invalid("nickname")
        val user = newUser(uuid, nickname.trim())
        try {
            applyProfile(user, c)
        } catch (e: ApiError) {
            users.remove(user.id)
            throw e
        }
        val token = issueToken(user)
        loginReply(user, token).apply { put("user", userJson(user, user)) }
    }

    route("POST", "v2/users/login_with_email", auth = false) { c ->
        if (c.required("api_key") != apiKey) throw ApiError.invalid("api_key")
        val email = c.required("email").trim()
        val password = c.required("password")
        val user = users.values.find { it.email.equals(email, ignoreCase = true) } ?: throw ApiError.userNotFound()
        if (user.password != password) throw ApiError(401, Codes.INCORRECT_PASSWORD, "Incorrect password")
        checkBan(user)
        c.param("uuid")?.takeIf { it.isNotEmpty() }?.let { user.devices += it }
        loginReply(user, issueToken(user))
    }

    route("POST", "v2/users/restore", auth = false) { c ->
        val uuid = checkSignature(c)
        val user = userOr404(c.long("user_id") ?: throw ApiError.invalid("user_id"))
        // Only an account this device signed up or logged in from can be restored.
        if (uuid !in user.devices) throw ApiError.userNotFound()
        checkBan(user)
        loginReply(user, issueToken(user))
    }

    route("GET", "v2/users/list_uuid", auth = false) { c ->
        val uuids = c.params("uuid").flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        mapOf("users" to users.values.filter { u -> u.devices.any { it in uuids } }.map { userJson(it, c.user) })
    }

    // No SNS provider can be reached from here, so no SNS credentials check out.
    route("POST", "v2/users/sign_in_with_sns", auth = false) {
        throw ApiError(401, Codes.BAD_SNS_CREDENTIALS, "Bad SNS credentials")
    }
    route("POST", "v2/users/sns/connect") {
        throw ApiError(401, Codes.BAD_SNS_CREDENTIALS, "Bad SNS credentials")
    }
    route("POST", "v2/users/sns/disconnect") {
        throw ApiError(400, Codes.CANNOT_DISCONNECT_SNS, "No SNS account connected")
    }

    // ---- credentials ----

    route("POST", "v2/users/login_update") { c ->
        val me = c.me
        val email = c.required("email").trim()
        if (!EMAIL_PATTERN.matches(email)) throw ApiError.invalid("email")
        val password = c.required("password")
        if (password.isBlank()) throw ApiError(400, Codes.INVALID_PASSWORD, "Invalid password")
        if (me.password != null && c.param("current_password") != me.password)
            throw ApiError(400, Codes.INVALID_CURRENT_PASSWORD, "Invalid current password")
        if (users.values.any { it.id != me.id && it.email.equals(email, ignoreCase = true) })
            throw ApiError(400, Codes.EMAIL_TAKEN, "Email already taken")
        if (!email.equals(me.email, ignoreCase = true)) {
            me.email = email
            me.emailConfirmed = false
            sentMails += email to "Confirm your email address: user ${me.id}"
        }
        me.password = password
        null
    }

    route("POST", "v2/users/forgot_password", auth = false) { c ->
        val email = c.required("email").trim()
        val user = users.values.find { it.email.equals(email, ignoreCase = true) } ?: throw ApiError.userNotFound()
        val password = randomHex(4)
        user.password = password
        sentMails += user.email!! to "Your new password: $password"
        null
    }

    route("POST", "v2/users/resend_confirm_email") { c ->
        val email = c.me.email ?: throw ApiError.invalid("email")
        sentMails += email to "Confirm your email address: user ${c.me.id}"
        null
    }

    route("POST", "v2/users/destroy") { c ->
        checkSignature(c)
        val me = c.me
        if (now() - me.createdAt < minAccountAgeForDeletionSeconds)
            throw ApiError(400, Codes.CANNOT_DELETE_NEW_USER, "Account too new to delete")
        deleteUser(me)
        null
    }

    // ---- profile ----

    route("POST", "v2/users/edit") { c ->
        checkSignature(c)
        if (c.required("nickname").isBlank()) throw ApiError.invalid("nickname")
        applyProfile(c.me, c)
        null
    }

    route("POST", "v2/users/remove_profile_photo") { c -> c.me.profileIcon = null; null }
    route("POST", "v2/users/remove_cover_image") { c -> c.me.coverImage = null; null }

    route("POST", "v2/users/generate_qr") { c ->
        val me = c.me
        if (me.qrCode.isNullOrEmpty()) me.qrCode = randomHex(8)
        userResponse(me, me)
    }

    // ---- users ----

    for (path in listOf("v2/users/{id}", "v2/users/fresh/{id}", "v2/users/info/{id}")) {
        route("GET", path) { c ->
            val target = userOr404(c.pathLong("id"))
            if (c.me.id in target.blocks) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
            if (path == "v2/users/{id}") recordFootprint(c.me, target)
            userResponse(target, c.me)
        }
    }

    route("GET", "v1/users/qr_codes/{qr}") { c ->
        val qr = c.pathParams.getValue("qr")
        val target = users.values.find { it.qrCode == qr } ?: throw ApiError.userNotFound()
        if (c.me.id in target.blocks) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
        userResponse(target, c.me)
    }

    // ---- follows and blocks ----

    route("POST", "v2/users/{id}/follow") { c -> follow(c.me, otherUser(c)); null }

    route("POST", "v2/users/follow") { c ->
        val me = c.me
        c.params("user_ids[]").mapNotNull { it.toLongOrNull() }.forEach { id ->
            val target = users[id]
            if (target != null && target.id != me.id && me.id !in target.blocks && target.id !in me.blocks) follow(me, target)
        }
        null
    }

    route("POST", "v2/users/{id}/unfollow") { c ->
        val target = otherUser(c)
        c.me.followings -= target.id
        target.followRequests -= c.me.id
        null
    }

    route("POST", "v2/users/{target_id}/follow_request") { c ->
        val me = c.me
        val requester = userOr404(c.pathLong("target_id"))
        if (requester.id !in me.followRequests) throw ApiError.invalid("target_id")
        when (c.required("action")) {
            "accept" -> {
                requester.followings += me.id
                recordActivity(requester.id, "follow_accepted", me.id)
            }
            "reject" -> Unit
            else -> throw ApiError.invalid("action")
        }
        me.followRequests -= requester.id
        null
    }

    route("POST", "v1/users/{id}/block") { c ->
        val me = c.me
        val target = otherUser(c)
        if (target.id !in me.blocks) {
            if (me.blocks.size >= me.blockingLimit)
                throw ApiError(400, Codes.BLOCKING_LIMIT_EXCEEDED, "Blocking limit exceeded")
            me.blocks += target.id
            me.followings -= target.id
            target.followings -= me.id
            me.followRequests -= target.id
            target.followRequests -= me.id
        }
        null
    }

    route("POST", "v2/users/{id}/unblock") { c -> c.me.blocks -= c.pathLong("id"); null }

    route("GET", "v1/users/block_ids") { c -> mapOf("block_ids" to c.me.blocks.toList()) }

    // Listings page by user id (newest id first); the cursor of the next page is the last id of a
    // full page. The body's user.keyword narrows by nickname or username.
    route("POST", "v2/users/blocked") { c ->
        val me = c.me
        val (page, last) = userPage(c, "from_id", me.blocks.mapNotNull { users[it] })
        mapOf("users" to page.map { userJson(it, me) }, "last_id" to last, "blocked_count" to me.blocks.count { it in users })
    }

    route("POST", "v2/users/{id}/list_followers") { c ->
        val target = listTarget(c)
        val (page, last) = userPage(c, "from_follow_id", users.values.filter { target.id in it.followings })
        mapOf("users" to page.map { userJson(it, c.me) }, "last_follow_id" to last)
    }

    route("POST", "v2/users/{id}/list_followings") { c ->
        val target = listTarget(c)
        val (page, last) = userPage(c, "from_follow_id", target.followings.mapNotNull { users[it] })
        mapOf("users" to page.map { userJson(it, c.me) }, "last_follow_id" to last)
    }

    route("GET", "v2/users/follow_requests") { c ->
        val me = c.me
        val from = c.long("from_timestamp")
        val requesters = me.followRequests.mapNotNull { users[it] }.filter { from == null || it.id < from }
            .sortedByDescending { it.id }
        val page = requesters.take(USER_PAGE_SIZE)
        mapOf("users" to page.map { userJson(it, me) }, "last_timestamp" to if (requesters.size > USER_PAGE_SIZE) page.last().id else null)
    }
}
