/*
 * Body for createUser, serialized as auuid and device, where device defaults to "android".
 */
package jp.bralevio.android.idcardcheck.api.request

import androidx.annotation.Keep

@Keep
data class CreateUserIdentityRequest(
    val auuid: String,
    val device: String = "android"
)
