/*
 * Declares the server's user and verification endpoints for Retrofit. ApiClient turns it into a
 * proxy whose calls return RxJava Single or Completable values, and nothing is sent until they are
 * subscribed. A user is created or fetched by auuid. ID card and phone verifications sit under an
 * app name and that auuid, and their status is read back by a verificationId. The endpoints that
 * request or submit phone codes take a uuid query parameter instead of an auuid path segment.
 */
package jp.bralevio.android.idcardcheck.api

import io.reactivex.Single
import io.reactivex.Completable
import jp.bralevio.android.idcardcheck.api.request.CreateUserIdentityRequest
import jp.bralevio.android.idcardcheck.api.response.IdCardCheckStatusResponse
import jp.bralevio.android.idcardcheck.api.response.PhoneNumberCheckStatusResponse
import jp.bralevio.android.idcardcheck.api.response.UserIdentityResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface UserIdentityApi {

  @POST("apis/v1/users")
  fun createUser(@Body request: CreateUserIdentityRequest): Single<UserIdentityResponse>

  @GET("apis/v1/users/{auuid}")
  fun getUser(@Path("auuid") auuid: String): Single<UserIdentityResponse>

  /**
   * The card image part name closes the quoted name early and appends a filename, so the
   * Content-Disposition header marks the part as a file named card_image.jpg. schoolType and
   * publishDate default to null, and Retrofit leaves out null parts, so callers who don't pass
   * them send only the required fields.
   */
  @Multipart
  @POST("apis/v1/apps/{appName}/users/{auuid}/id_verifications")
  fun submitIdCard(
      @Path("appName") appName: String,
      @Path("auuid") auuid: String,
      @Part("id_verification[card_type]") cardType: String,
      @Part("id_verification[birth_date]") birthDate: String,
      @Part("id_verification[uuid]") uuid: String,
      @Part("id_verification[card_image]\"; filename=\"card_image.jpg") cardImage: RequestBody,
      @Part("id_verification[school_type]") schoolType: String? = null,
      @Part("id_verification[publish_date]") publishDate: String? = null
  ): Single<IdCardCheckStatusResponse>

  @GET("apis/v1/apps/{appName}/users/{auuid}/id_verifications/{verificationId}")
  fun getIdCardCheckStatus(
      @Path("appName") appName: String,
      @Path("auuid") auuid: String,
      @Path("verificationId") verificationId: String
  ): Single<IdCardCheckStatusResponse>

  /**
   * A Completable discards any response body, so the subscriber sees only success or an HTTP or
   * network error.
   */
  @GET("apis/v1/apps/{appName}/phone_verifications/call")
  fun getPhoneNumberCheckCallCode(
      @Path("appName") appName: String,
      @Query("uuid") uuid: String
  ): Completable

  @GET("apis/v1/apps/{appName}/phone_verifications/sms")
  fun getPhoneNumberCheckSmsCode(
      @Path("appName") appName: String,
      @Query("uuid") uuid: String
  ): Completable

  @GET("apis/v1/apps/{appName}/users/{auuid}/phone_verifications/{verificationId}")
  fun getPhoneNumberCheckStatus(
      @Path("appName") appName: String,
      @Path("auuid") auuid: String,
      @Path("verificationId") verificationId: String
  ): Single<PhoneNumberCheckStatusResponse>

  @Multipart
  @POST("apis/v1/apps/{appName}/users/{auuid}/phone_verifications")
  fun submitPhoneNumber(
      @Path("appName") appName: String,
      @Path("auuid") auuid: String,
      @Part("phone_verification[uuid]") uuid: String,
      @Part("phone_verification[mobile_number]") mobileNumber: String
  ): Single<PhoneNumberCheckStatusResponse>

  /**
   * uuid and code travel as query parameters on a POST with no body.
   */
  @POST("apis/v1/apps/{appName}/phone_verifications/submit")
  fun submitPhoneNumberCheckCode(
      @Path("appName") appName: String,
      @Query("uuid") uuid: String,
      @Query("code") code: String
  ): Completable

  companion object
}
