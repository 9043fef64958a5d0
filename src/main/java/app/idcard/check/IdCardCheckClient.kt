/*
 * Wraps the identity-check REST calls: uploading a document photo with a birth date, fetching or
 * creating the user record, and the SMS or phone-call code steps. Calls that need an advertising
 * ID chain onto one cached Single that resolves it once, falling back to the app name joined with
 * the device UUID. Each method returns a cold Rx type, so no request is made until the caller
 * subscribes.
 */
package app.idcard.check

import androidx.annotation.CheckResult
import io.reactivex.functions.Function
import io.reactivex.Maybe
import io.reactivex.Single
import jp.bralevio.android.idcardcheck.api.ApiClient
import jp.bralevio.android.idcardcheck.api.request.CreateUserIdentityRequest
import jp.bralevio.android.idcardcheck.api.response.IdCardCheckStatusResponse
import jp.bralevio.android.idcardcheck.api.response.PhoneNumberCheckStatusResponse
import jp.bralevio.android.idcardcheck.api.response.UserIdentityResponse
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.HttpException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IdCardCheckClient(
    loggingEnabled: Boolean,
    private val appName: String,
    private val deviceUuid: String,
    getAdvertisingId: Maybe<String>
) {

    companion object {
        /**
         * A new formatter is built on every call, so no SimpleDateFormat instance is shared
         * between threads; dates go out as yyyy-MM-dd.
         */
        fun getDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)
    }

    private val api = ApiClient(loggingEnabled)

    /**
     * An empty Maybe or any error becomes an empty string via ErrorToEmpty, which then maps to the
     * fallback: appName "app" and deviceUuid "d1" give "app-d1". cache() runs the lookup on first
     * subscription and replays the result to every later one.
     */
    val auuidSource = getAdvertisingId
            .toSingle()
            .onErrorReturn(ErrorToEmpty)
            .flatMap(Function { auuid: String -> Single.just(auuid.takeIf { it.isNotEmpty() } ?: "$appName-$deviceUuid") }) // Auuidが無い場合を考慮
            .cache()

    @CheckResult
    fun submitIdCard(
        cardType: CardType,
        birthDate: Date,
        imageFile: File,
        userUuid: String): Single<IdCardCheckStatusResponse> {

        val result = auuidSource.flatMap { auuid ->
            api.userIdentityApi.submitIdCard(
                appName, auuid, cardType.key, getDateFormat().format(birthDate), userUuid,
                imageFile.asRequestBody("image/jpeg".toMediaType())
            )
        }
        return result
    }

    @CheckResult
    fun getOrCreateUser(): Single<UserIdentityResponse> =
        auuidSource.flatMap { uuid ->
            api.userIdentityApi.getUser(uuid)
                .onErrorResumeNext { e: Throwable ->
                    if (e is HttpException && e.code() == 404) {
                        // Only a 404 from getUser means no user exists yet, so a user is created
                        // under the same advertising ID; any other failure is rethrown and reaches
                        // the subscriber as an error.
                        api.userIdentityApi.createUser(CreateUserIdentityRequest(uuid))
                    } else {
                        throw (e)
                    }
                }
        }

    /**
     * Unlike submitIdCard, sends the fixed type key "student_card_no_birthday" plus the school
     * type and the publish date, formatted the same way as the birth date.
     */
    @CheckResult
    fun submitStudentCard(
        birthDate: Date,
        imageFile: File,
        userUuid: String,
        schoolTypeInJapanese: String,
        publishDate: Date
    ): Single<IdCardCheckStatusResponse> =
        auuidSource.flatMap { auuid ->
            api.userIdentityApi.submitIdCard(
                appName, auuid, "student_card_no_birthday", getDateFormat().format(birthDate), userUuid,
                imageFile.asRequestBody("image/jpeg".toMediaType()), schoolTypeInJapanese, getDateFormat().format(publishDate)
            )
        }

    /**
     * The SMS, code-check and call requests take only appName and userUuid, so they do not wait on
     * the advertising ID.
     */
    @CheckResult
    fun requestSmsCode(
        userUuid: String
    ): io.reactivex.Completable =
        api.userIdentityApi.getPhoneNumberCheckSmsCode(appName, userUuid)

    @CheckResult
    fun submitPhoneNumber(
        phoneNumber: String,
        userUuid: String): Single<PhoneNumberCheckStatusResponse> =
        auuidSource.flatMap { auuid ->
            api.userIdentityApi.submitPhoneNumber(appName, auuid, userUuid, phoneNumber)
        }

    @CheckResult
    fun verifyPhoneNumberCode(
        userUuid: String,
        code: String
    ): io.reactivex.Completable =
        api.userIdentityApi.submitPhoneNumberCheckCode(appName, userUuid, code)

    @CheckResult
    fun requestPhoneCallCode(
        userUuid: String
    ): io.reactivex.Completable =
        api.userIdentityApi.getPhoneNumberCheckCallCode(appName, userUuid)

    private object ErrorToEmpty : Function<Throwable, String> {
        override fun apply(t: Throwable): String = ""
    }
}
