package com.zalvaza.himabu.api.error

import androidx.annotation.StringRes

/**
 * An error found by the app itself rather than the server; ServerError maps it to Custom and the
 * UI shows the string stringId names.
 */
class CustomException(@StringRes val stringId: Int) : Exception()
