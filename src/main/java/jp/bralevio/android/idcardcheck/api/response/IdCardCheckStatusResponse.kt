/*
 * Gson target for the ID card verification responses, nested as data then attributes. Every field
 * is nullable except dataValid, and snake_case JSON names map onto the camelCase properties.
 */
package jp.bralevio.android.idcardcheck.api.response

import androidx.annotation.Keep

@Keep
class IdCardCheckStatusResponse(
    val data: Data?
) {

  @Keep
  class Data(
      val id: String?,
      val type: String?,
      val attributes: Attributes?
  )

  @Keep
  class Attributes(
      val cardType: String?,
      val externalId: String?,
      val status: String?,
      val birthDate: String?,
      val appId: Int?,
      val uuid: String?,
      val error_message: String?,
      val dataValid: Boolean,
      val cardImage: String?,
      val postbackAt: Long?
  )
}
