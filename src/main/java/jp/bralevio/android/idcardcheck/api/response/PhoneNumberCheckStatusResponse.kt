package jp.bralevio.android.idcardcheck.api.response

import androidx.annotation.Keep

/**
 * Reply of UserIdentityApi's phone number calls. The app reads nothing from its body; only
 * success or failure counts.
 */
@Keep
class PhoneNumberCheckStatusResponse
