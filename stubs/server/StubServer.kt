/*
 * Stand-in for the app's backend servers: the Himabu API host (HimabuConfig.baseUrl, the paths of
 * com.zalvaza.himabu.api.HimabuApi) and the hosts the app names in full, which the app's
 * outsideUrl setting (HimabuConfig, OutsideHostInterceptor) sends here as /<host>/<path>, e.g.
 * /settings.service.example/api/apps/{app}. It runs on this
 * machine only, keeps all its state in memory and answers from that state: accounts, access
 * tokens, devices, profiles, follows and blocks, bans, the remote app settings and banned words,
 * and (ContentState, StartRoutes.kt) what the app loads at start and on the home tabs: GIFs,
 * stickers, group categories, posts, chat rooms, notifications, hima users, device tokens.
 * Other areas of the API add their routes the way AccountRoutes.kt does (StubServer.route).
 *
 * Replies use the JSON the app's response classes read (snake_case keys, the app's Gson uses
 * FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES). Error replies carry the app's ServerError code
 * as error_code (and ban_until for a temporary ban).
 *
 * Run: main(port) serves on 127.0.0.1:<port> (default 8080, the app's default base URL
 * http://127.0.0.1:8080/). In tests: val port = StubServer(port = 0).start(); ... stop().
 */
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One account. Times are epoch seconds. [banUntil]: null = not banned, Long.MAX_VALUE = banned
 * for good, otherwise banned until then.
 */
class StubUser(val id: Long, var uuid: String, var nickname: String, val createdAt: Long) {
    var username: String? = null
    var email: String? = null
    var password: String? = null
    var emailConfirmed: Boolean = false
    var biography: String? = null
    var schoolType: Int? = null
    var grade: Int? = null
    var gender: Int? = null
    var prefecture: String? = null
    var profileIcon: String? = null
    var coverImage: String? = null
    var isPrivate: Boolean = false
    var title: String? = null
    var qrCode: String? = null
    var birthDate: String? = null
    var mobileNumber: String? = null
    var mobileVerified: Boolean = false
    var idVerified: Boolean = false
    var vipUntil: Long? = null
    var blockingLimit: Int = 100
    var pushNotification: Boolean = true
    var phoneOn: Boolean = true
    var mutualChat: Boolean = false
    var chatRequiredIdCheck: Boolean = false
    var ticket: Int = 0
    var lastLoggedinAt: Long = createdAt
    var banUntil: Long? = null

    /** Device uuids (Android ids) this account signed up or logged in from. */
    val devices = linkedSetOf<String>()
    val tokens = linkedSetOf<String>()
    /** Ids this user follows. */
    val followings = linkedSetOf<Long>()
    /** Ids that asked to follow this (private) user and wait for an answer. */
    val followRequests = linkedSetOf<Long>()
    /** Ids this user blocks. */
    val blocks = linkedSetOf<Long>()

    fun isVip(now: Long): Boolean = (vipUntil ?: 0) > now
}

class StubServer(
    private val port: Int = 8080,
    /** The keys the app signs with (HimabuConfig's defaults). */
    val apiKey: String = "placeholder-api-key",
    val sharedKey: String = "placeholder-shared-key",
    val hmacKey: String = "placeholder-hmac-key"
) {
    private class Route(
        val method: String,
        val segments: List<String>,
        val auth: Boolean,
        val allowBanned: Boolean,
        val versionCheck: Boolean,
        val handler: (Call) -> Any?
    ) {
        val literals = segments.count { !it.startsWith("{") }
    }

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val random = SecureRandom()

    val gson: Gson = GsonBuilder().create()

    // ---- state (guarded by this) ----

    val users = LinkedHashMap<Long, StubUser>()
    val tokens = HashMap<String, Long>()
    private var nextId = 1L

    /** Uploaded files by key, served under /media/<key>. */
    val media = HashMap<String, Pair<String, ByteArray>>()

    /** Extra user fields other areas add to every user reply (post, group, review counts...). */
    val userJsonExtras = mutableListOf<(user: StubUser, viewer: StubUser?, json: MutableMap<String, Any?>) -> Unit>()

    /** Mails the server "sent" (forgot password, confirmation): (address, text). */
    val sentMails = mutableListOf<Pair<String, String>>()

    /** App names getAppConfig knows (HimabuConfig.remoteConfigAppName values). */
    val appNames = linkedSetOf("himabu", "himabu_thai")

    /** State of the start-up and home-screen endpoints (StartRoutes.kt). */
    val content = ContentState()

    /** State of the verification endpoints (VerificationRoutes.kt). */
    val verification = VerificationState()

    /** Checks every request passes after the token check, before its handler (e.g. VerificationRoutes.kt's school year). */
    val requestChecks = mutableListOf<(Call) -> Unit>()

    /** Footprints, reviews, reports and the follow quota (SocialRoutes.kt). */
    val social = SocialState()

    /** Blog, news and photo book entries (InfoRoutes.kt). */
    val info = InfoState()

    /** What posts carry beyond ContentState.posts, likes, pins and uploads (PostRoutes.kt). */
    val postState = PostState()
    /** Group notification settings and read group posts (GroupRoutes.kt). */
    val groupState = GroupState()
    /** Conferences, call feedback and the signalling stand-in (CallRoutes.kt). */
    val calls = CallState()

    /** Extra post fields other areas add to every post reply (a call post's conference...). */
    val postJsonExtras = mutableListOf<(post: StubPost, viewer: StubUser?, json: MutableMap<String, Any?>) -> Unit>()
    /** Messages, room mutes and pushes of the chat endpoints (ChatRoutes.kt). */
    val chat = ChatState()

    /** Banned words served by getBanWords: (word, type), type being "general", "user" or "group". */
    val banWords = mutableListOf<Pair<String, String>>()

    /** Remote settings served by getAppConfig, keyed by JSON name; flags are "1"/"0". */
    val appSettings = linkedMapOf(
        "is_maintenanced" to "0",
        "maintenance_url" to "",
        "maintenance_features" to "",
        "latest_android_version" to "1",
        "minimum_app_version_required" to "1.0",
        "minimum_android_version_supported" to "0"
    )

    /** Server clock in epoch seconds; tests may replace it. */
    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() / 1000 }

    /** How far a signed request's timestamp may be from the server clock. */
    var signatureWindowSeconds: Long = 300

    /** Accounts younger than this cannot be deleted (CannotDeleteNewUser). */
    var minAccountAgeForDeletionSeconds: Long = 0

    val actualPort: Int get() = server?.address?.port ?: port
    val baseUrl: String get() = "http://127.0.0.1:$actualPort/"

    init {
        accountRoutes()
        startRoutes()
        paymentRoutes()
        verificationRoutes()
        infoRoutes()
        socialRoutes()
        postRoutes()
        groupRoutes()
        callRoutes()
        chatRoutes()
        route("GET", "media/{key}/{name}", auth = false, versionCheck = false) { c ->
            val (type, bytes) = media[c.pathParams["key"]] ?: throw ApiError.notFound(c.path)
            Raw(bytes, type)
        }
    }

    /**
     * Adds a route. [path] is relative to the host root; {name} segments are path parameters.
     * When several routes match, the one with more literal segments wins.
     */
    fun route(
        method: String,
        path: String,
        auth: Boolean = true,
        allowBanned: Boolean = false,
        versionCheck: Boolean = true,
        handler: (Call) -> Any?
    ) {
        routes += Route(method, segmentsOf(path), auth, allowBanned, versionCheck, handler)
    }

    // ---- lifecycle ----

    /** Starts serving on 127.0.0.1 and returns the port (a free one when constructed with 0). */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
        executor = ex
        appSettings.getOrPut("news_url") { baseUrl + "news" }
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- hooks for tests ----

    /** Bans a user: for good when [untilSeconds] is null, else until then (epoch seconds). */
    @Synchronized
    fun ban(userId: Long, untilSeconds: Long? = null) {
        (users[userId] ?: throw IllegalArgumentException("no user $userId")).banUntil = untilSeconds ?: Long.MAX_VALUE
    }

    @Synchronized
    fun unban(userId: Long) {
        users[userId]?.banUntil = null
    }

    /** Ends every session of a user: its access tokens stop working (AccessTokenInvalid). */
    @Synchronized
    fun revokeTokens(userId: Long) {
        users[userId]?.tokens?.let { list -> list.forEach { tokens.remove(it) }; list.clear() }
    }

    /** Makes an account directly (as if signed up from device [uuid]); returns it and its access token. */
    @Synchronized
    fun createAccount(nickname: String, uuid: String, email: String? = null, password: String? = null): Pair<StubUser, String> {
        val user = newUser(uuid, nickname)
        user.email = email
        user.password = password
        return user to issueToken(user)
    }

    @Synchronized
    fun confirmEmail(userId: Long) {
        users[userId]?.emailConfirmed = true
    }

    /** [followerId] follows [targetId] as v2/users/{id}/follow does (a request if the target is private; a notification). */
    @Synchronized
    fun follow(followerId: Long, targetId: Long) {
        follow(userOr404(followerId), userOr404(targetId))
    }

    /** A text post by [userId], as if sent from the app's composer. */
    @Synchronized
    fun createPost(userId: Long, text: String): StubPost =
        StubPost(content.newId(), userOr404(userId).id, text, now()).also { content.posts += it }

    /** A public group [ownerId] made. */
    @Synchronized
    fun createGroup(ownerId: Long, topic: String): StubGroup =
        StubGroup(content.newId(), userOr404(ownerId).id, topic, now()).also { content.groups += it }

    /** The one-to-one chat room [ownerId] opened with [friendId]. */
    @Synchronized
    fun createChatRoom(ownerId: Long, friendId: Long): StubChatRoom =
        StubChatRoom(content.newId(), userOr404(ownerId).id, false, now()).also { room ->
            room.memberIds += listOf(ownerId, userOr404(friendId).id)
            content.chatRooms += room
        }

    // ---- state helpers for route handlers ----

    fun now(): Long = clock()

    fun newUser(uuid: String, nickname: String): StubUser {
        val user = StubUser(nextId++, uuid, nickname, now())
        user.devices += uuid
        users[user.id] = user
        return user
    }

    fun issueToken(user: StubUser): String {
        val token = randomHex(24)
        user.tokens += token
        tokens[token] = user.id
        user.lastLoggedinAt = now()
        return token
    }

    fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Stores an uploaded file and returns its URL on this server. */
    fun storeMedia(part: Part): String {
        val key = randomHex(8)
        val name = (part.filename ?: "file").ifEmpty { "file" }
        media[key] = (part.contentType ?: "application/octet-stream") to part.data
        return "${baseUrl}media/$key/$name"
    }

    /** Throws UserBanned / UserTemporaryBanned while [user] is banned; lifts bans that ran out. */
    fun checkBan(user: StubUser) {
        val until = user.banUntil ?: return
        when {
            until == Long.MAX_VALUE -> throw ApiError(403, Codes.USER_BANNED, "User banned")
            until > now() -> throw ApiError(403, Codes.USER_TEMPORARY_BANNED, "User temporarily banned", until)
            else -> user.banUntil = null
        }
    }

    /**
     * Checks a signed request: api_key, a timestamp near the server clock and signed_info =
     * md5(api_key + uuid + timestamp [+ shared key]), as AccountRepository computes it.
     * Returns the uuid.
     */
    fun checkSignature(c: Call, withSharedKey: Boolean = true): String {
        val uuid = c.required("uuid")
        if (c.required("api_key") != apiKey) throw ApiError.invalid("api_key")
        val time = c.long("timestamp") ?: throw ApiError.invalid("timestamp")
        if (Math.abs(now() - time) > signatureWindowSeconds) throw ApiError.invalid("timestamp")
        val expected = md5Hex(apiKey + uuid + time + (if (withSharedKey) sharedKey else ""))
        if (!c.required("signed_info").equals(expected, ignoreCase = true)) throw ApiError.invalid("signed_info")
        return uuid
    }

    fun checkAppVersion(version: String) {
        val minimum = appSettings["minimum_app_version_required"]
        if (!minimum.isNullOrEmpty() && !versionAtLeast(version, minimum))
            throw ApiError(426, Codes.INVALID_APP_VERSION, "App version $version is below $minimum")
    }

    // ---- dispatch ----

    private fun segmentsOf(path: String): List<String> = path.trim('/').split('/').filter { it.isNotEmpty() }

    private fun match(route: Route, segments: List<String>): Map<String, String>? {
        if (route.segments.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((pattern, actual) in route.segments.zip(segments)) {
            if (pattern.startsWith("{")) params[pattern.trim('{', '}')] = actual
            else if (pattern != actual) return null
        }
        return params
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val rawPath = exchange.requestURI.rawPath ?: "/"
        val segments = segmentsOf(rawPath).map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val status: Int
        val bytes: ByteArray
        val contentType: String
        val result = try {
            val body = exchange.requestBody.readBytes()
            val found = routes.mapNotNull { r -> if (r.method == method) match(r, segments)?.let { r to it } else null }
                .maxByOrNull { it.first.literals }
                ?: throw ApiError.notFound("$method $rawPath")
            val (route, params) = found
            val call = Call(method, segments.joinToString("/"), params, parseQuery(exchange.requestURI.rawQuery),
                exchange.requestHeaders, body, exchange.remoteAddress.address.hostAddress)
            synchronized(this) {
                if (route.versionCheck) {
                    call.header("User-Agent")?.let { Regex("^Himabu (\\S+) ").find(it) }
                        ?.let { checkAppVersion(it.groupValues[1]) }
                }
                val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
                call.user = token?.let { tokens[it] }?.let { users[it] }
                if (route.auth) {
                    val user = call.user ?: throw ApiError.tokenInvalid()
                    if (!route.allowBanned) checkBan(user)
                }
                requestChecks.forEach { it(call) }
                route.handler(call)
            }
        } catch (e: ApiError) {
            e
        } catch (e: Exception) {
            ApiError(500, Codes.INTERNAL_SERVER_ERROR, e.toString())
        }
        when (result) {
            is ApiError -> {
                val error = linkedMapOf<String, Any>("message" to (result.message ?: ""), "error_code" to result.code)
                result.banUntil?.let { error["ban_until"] = it }
                status = result.status
                bytes = gson.toJson(error).toByteArray(Charsets.UTF_8)
                contentType = "application/json; charset=utf-8"
            }
            is Raw -> {
                status = result.status
                bytes = result.bytes
                contentType = result.contentType
            }
            else -> {
                status = 200
                bytes = when (result) {
                    null, is Unit -> "{}"
                    is JsonElement -> gson.toJson(result)
                    else -> gson.toJson(result)
                }.toByteArray(Charsets.UTF_8)
                contentType = "application/json; charset=utf-8"
            }
        }
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Serves on 127.0.0.1:<port> (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StubServer(port = args.firstOrNull()?.toIntOrNull() ?: 8080)
    val port = server.start()
    println("stub server: http://127.0.0.1:$port/")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
