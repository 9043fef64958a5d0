package app.idcard.check

import androidx.annotation.CheckResult
import g.d.g0.h_2
import g.d.k_2
import g.d.x
import jp.bralevio.android.idcardcheck.api.ApiClient
import jp.bralevio.android.idcardcheck.api.request.CreateUserIdentityRequest
import jp.bralevio.android.idcardcheck.api.response.IdCardCheckStatusResponse
import jp.bralevio.android.idcardcheck.api.response.PhoneNumberCheckStatusResponse
import jp.bralevio.android.idcardcheck.api.response.UserIdentityResponse
import m.e0
import m.y
import p.i_2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IdCardCheckClient(
    loggingEnabled: Boolean,
    private val appName: String,
    private val deviceUuid: String,
    getAdvertisingId: k_2<String>
) {

    companion object {
        /**
         * A new formatter per call avoids sharing SimpleDateFormat across threads; the fixed
         * locale keeps output independent of the device.
         */
        fun getDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)
    }

    private val api = ApiClient(loggingEnabled)

    /**
     * ErrorToEmpty turns any error into an empty ID, which the next step treats like a missing
     * one. Example: appName "app" and deviceUuid "1234" give "app-1234".
     */
    val auuidSource = getAdvertisingId
            .g()
            .e(ErrorToEmpty)
            .a(h_2 { auuid -> x.a(auuid.takeIf { it.isNotEmpty() } ?: "$appName-$deviceUuid") }) // Auuidが無い場合を考慮
            .b()

    @CheckResult
    fun submitIdCard(
        cardType: CardType,
        birthDate: Date,
        imageFile: File,
        userUuid: String): k_2<IdCardCheckStatusResponse> {

        // The birth date goes as yyyy-MM-dd, and the image is always labelled image/jpeg whatever
        // the file holds.
        val result = auuidSource.c { auuid ->
            api.userIdentityApi.submitIdCard(
                appName, auuid, cardType.key, getDateFormat().format(birthDate), userUuid,
                e0.Companion.a(imageFile, y.f.b("image/jpeg"))
            )
        }
        return result
    }

    @CheckResult
    fun getOrCreateUser(): k_2<UserIdentityResponse> =
        auuidSource.c { uuid ->
            api.userIdentityApi.getUser(uuid)
                .e { e ->
                    if (e is i_2 && e.a() == 404) {
                        api.userIdentityApi.createUser(CreateUserIdentityRequest(uuid))
                    } else {
                        throw (e)
                    }
                }
        }

    /**
     * Sends the fixed key "student_card_no_birthday" plus school type and issue date, both dates
     * as yyyy-MM-dd.
     */
    @CheckResult
    fun submitStudentCard(
        birthDate: Date,
        imageFile: File,
        userUuid: String,
        schoolTypeInJapanese: String,
        publishDate: Date
    ): k_2<IdCardCheckStatusResponse> =
        auuidSource.c { auuid ->
            api.userIdentityApi.submitIdCard(
                appName, auuid, "student_card_no_birthday", getDateFormat().format(birthDate), userUuid,
                e0.Companion.a(imageFile, y.f.b("image/jpeg")), schoolTypeInJapanese, getDateFormat().format(publishDate)
            )
        }

    /**
     * This call and the other phone-code requests skip the ID lookup and send only appName and
     * userUuid.
     */
    @CheckResult
    fun requestSmsCode(
        userUuid: String
    ): g.d.b =
        api.userIdentityApi.getPhoneNumberCheckSmsCode(appName, userUuid)

    @CheckResult
    fun submitPhoneNumber(
        phoneNumber: String,
        userUuid: String): k_2<PhoneNumberCheckStatusResponse> =
        auuidSource.c { auuid ->
            api.userIdentityApi.submitPhoneNumber(appName, auuid, userUuid, phoneNumber)
        }

    @CheckResult
    fun verifyPhoneNumberCode(
        userUuid: String,
        code: String
    ): g.d.b =
        api.userIdentityApi.submitPhoneNumberCheckCode(appName, userUuid, code)

    @CheckResult
    fun requestPhoneCallCode(
        userUuid: String
    ): g.d.b =
        api.userIdentityApi.getPhoneNumberCheckCallCode(appName, userUuid)

    private object ErrorToEmpty : h_2<Throwable, String> {
        // The empty string is the marker that the auuidSource mapping replaces with
        // appName-deviceUuid.
        override fun apply(t: Throwable): String = ""
    }
}
