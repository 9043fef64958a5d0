package jp.bralevio.android.idcardcheck.api.response

import androidx.annotation.Keep

/**
 * Reply of UserIdentityApi.createUser and getUser: the identity service's record of the user.
 * birthDate is set once an ID card check succeeded, mobileNumber once a phone number was sent.
 */
@Keep
class UserIdentityResponse(
    val data: Data?
) {

  @Keep
  class Data(
      val attributes: Attributes?
  )

  @Keep
  class Attributes(
      val birthDate: String?,
      val mobileNumber: String?
  )
}
