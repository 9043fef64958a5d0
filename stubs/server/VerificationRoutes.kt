package stubserver

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone

/*
 * The stand-in backend's verification and notification-target endpoints (see StubServer.kt):
 * the identity service's ID card and phone number checks (host api.example, the app's
 * UserIdentityApi, keyed by the advertising id "auuid" as IdCardCheckClient forms it), the chat
 * room a chat push opens (v2/chat_rooms/{id}), and the school-year rule that answers the school
 * timelines with SchoolInfoChange (-22) until the user saves their school again.
 *
 * ID card checks are judged when the app next reads its identity record (GET apis/v1/users/{auuid},
 * AccountRepository.refreshUser): a submission with a card image and a valid birth date (and, for
 * a student card without birth date, a school type and an issue date) passes and the record gets
 * the birth date, which refresh_id_check hands to the backend; any other is rejected and the
 * backend's request turns "failed". Phone codes are 4 digits, one per SMS or call, read by tests
 * from [VerificationState.phoneMessages] as the phone would receive them.
 */

/** One ID card submission; [status] is "pending", then "approved" or "rejected". */
class StubIdVerification(
    val id: Long,
    val auuid: String,
    val userUuid: String,
    val cardType: String,
    val birthDate: String?,
    val imageBytes: Int,
    val schoolType: String?,
    val publishDate: String?,
    val createdAt: Long
) {
    var status: String = "pending"
}

/** A code the identity service sent to [number] by "sms" or "call". */
class StubPhoneMessage(val number: String, val channel: String, val code: String)

/** State of the verification endpoints (guarded by the StubServer). */
class VerificationState {
    val idVerifications = mutableListOf<StubIdVerification>()
    val phoneMessages = mutableListOf<StubPhoneMessage>()
    /** Per user: the school type and grade last seen, and since when (epoch seconds). */
    val schoolConfirmed = HashMap<Long, Triple<Int?, Int?, Long>>()
}

private const val SCHOOL_YEAR_FIRST_MONTH = 5

/** Timelines filtered by the viewer's school, which need the current school year's school info. */
private val SCHOOL_TIMELINES = setOf("v2/posts/timeline", "v2/posts/noreply_timeline", "v1/posts/call_timeline")

private val PHONE_NUMBER = Regex("^\\+[0-9]{8,15}$")

/** The school year (starting in May, UTC) of epoch second [at]. */
fun schoolYearOf(at: Long): Int {
    val date = Instant.ofEpochSecond(at).atZone(ZoneOffset.UTC)
    return if (date.monthValue >= SCHOOL_YEAR_FIRST_MONTH) date.year else date.year - 1
}

/** Marks [userId]'s school info as last saved a school year ago, as when the school year rolls over. */
fun StubServer.rollSchoolYear(userId: Long) = synchronized(this) {
    val user = users[userId] ?: throw IllegalArgumentException("no user $userId")
    verification.schoolConfirmed[userId] = Triple(user.schoolType, user.grade, now() - 366 * 24 * 3600L)
}

/**
 * SchoolInfoChange on the school timelines while a user with a school keeps the school info of an
 * earlier school year; a changed school type or grade counts as saved now.
 */
private fun StubServer.checkSchoolYear(c: Call) {
    val user = c.user ?: return
    val seen = verification.schoolConfirmed[user.id]
    if (seen == null || seen.first != user.schoolType || seen.second != user.grade) {
        verification.schoolConfirmed[user.id] = Triple(user.schoolType, user.grade, if (seen == null) user.createdAt else now())
    }
    val since = verification.schoolConfirmed.getValue(user.id).third
    if (c.path in SCHOOL_TIMELINES && (user.schoolType ?: 0) != 0 && schoolYearOf(now()) > schoolYearOf(since))
        throw ApiError(403, Codes.SCHOOL_INFO_CHANGE, "School info of an earlier school year")
}

private fun parseDate(text: String?): java.util.Date? {
    if (text == null || !Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(text)) return null
    return try {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }.parse(text)
    } catch (e: ParseException) {
        null
    }
}

/** Judges the pending ID card submissions of [identity] (see the top of this file). */
fun StubServer.reviewIdVerifications(identity: StubIdentity) {
    for (v in verification.idVerifications.filter { it.auuid == identity.auuid && it.status == "pending" }) {
        val birth = parseDate(v.birthDate)
        val studentCardComplete = v.cardType != "student_card_no_birthday" || (!v.schoolType.isNullOrBlank() && parseDate(v.publishDate) != null)
        val passed = v.imageBytes > 0 && birth != null && birth.time / 1000 < now() && studentCardComplete
        v.status = if (passed) "approved" else "rejected"
        if (passed) {
            identity.birthDate = v.birthDate
        } else {
            // The identity service tells the backend, which fails the user's request.
            users.values.find { it.uuid == v.userUuid }?.let { user ->
                content.idCheckRequests.getOrPut(user.id) { StubIdCheckRequest(null, false, "") }.status = "failed"
                content.activities += StubActivity(content.newId(), user.id, "id_check_failed", user.id, now())
            }
        }
    }
}

private fun StubServer.checkAppName(c: Call) {
    if (c.pathParams["app"] !in appNames) throw ApiError(404, Codes.APPLICATION_NOT_FOUND, "Application not found")
}

/** The identity record whose phone number was sent for app user [userUuid]. */
private fun StubServer.phoneIdentity(c: Call): StubIdentity {
    val userUuid = c.required("uuid")
    return content.identities.values.find { it.userUuid == userUuid && it.mobileNumber != null }
        ?: throw ApiError.notFound("phone verification")
}

private fun StubServer.sendPhoneCode(c: Call, channel: String): Any? {
    checkAppName(c)
    val identity = phoneIdentity(c)
    val code = "%04d".format(randomHex(2).toInt(16) % 10000)
    verification.phoneMessages += StubPhoneMessage(identity.mobileNumber!!, channel, code)
    return null
}

fun StubServer.verificationRoutes() {
    requestChecks += { c -> checkSchoolYear(c) }

    // ---- chat room a chat push opens (NotificationHelper, ChatRoomRepository.fetchChatRoom) ----

    route("GET", "v2/chat_rooms/{id}") { c ->
        val id = c.pathLong("id")
        val room = content.chatRooms.find { it.id == id && c.me.id in it.memberIds } ?: throw ApiError.notFound("chat room")
        mapOf("chat" to chatRoomJson(room, c.me))
    }

    // ---- identity service: ID card check ----

    route("POST", "api.example/apis/v1/apps/{app}/users/{auuid}/id_verifications", auth = false, versionCheck = false) { c ->
        checkAppName(c)
        val auuid = c.pathParams.getValue("auuid")
        val identity = content.identities.getOrPut(auuid) { StubIdentity(auuid, "android") }
        val v = StubIdVerification(
            content.newId(), identity.auuid, c.required("id_verification[uuid]"), c.required("id_verification[card_type]"),
            c.param("id_verification[birth_date]"), c.file("id_verification[card_image]")?.data?.size ?: 0,
            c.param("id_verification[school_type]"), c.param("id_verification[publish_date]"), now()
        )
        verification.idVerifications += v
        mapOf("data" to mapOf("id" to v.id.toString(), "type" to "id_verification", "attributes" to mapOf(
            "card_type" to v.cardType, "status" to v.status, "birth_date" to v.birthDate, "uuid" to v.userUuid,
            "data_valid" to false, "postback_at" to null
        )))
    }

    // ---- identity service: phone number check ----

    route("POST", "api.example/apis/v1/apps/{app}/users/{auuid}/phone_verifications", auth = false, versionCheck = false) { c ->
        checkAppName(c)
        val number = c.required("phone_verification[mobile_number]")
        if (!PHONE_NUMBER.matches(number)) throw ApiError(422, Codes.INVALID_PARAMETER, "Invalid mobile number")
        val auuid = c.pathParams.getValue("auuid")
        val identity = content.identities.getOrPut(auuid) { StubIdentity(auuid, "android") }
        identity.userUuid = c.required("phone_verification[uuid]")
        if (identity.mobileNumber != number) identity.mobileVerified = false
        identity.mobileNumber = number
        null
    }

    route("GET", "api.example/apis/v1/apps/{app}/phone_verifications/sms", auth = false, versionCheck = false) { c ->
        sendPhoneCode(c, "sms")
    }

    route("GET", "api.example/apis/v1/apps/{app}/phone_verifications/call", auth = false, versionCheck = false) { c ->
        sendPhoneCode(c, "call")
    }

    // The code of the latest SMS or call to the number confirms it.
    route("POST", "api.example/apis/v1/apps/{app}/phone_verifications/submit", auth = false, versionCheck = false) { c ->
        checkAppName(c)
        val identity = phoneIdentity(c)
        val latest = verification.phoneMessages.lastOrNull { it.number == identity.mobileNumber }
        if (latest == null || latest.code != c.required("code")) throw ApiError(422, Codes.INVALID_PARAMETER, "Wrong code")
        identity.mobileVerified = true
        null
    }
}
