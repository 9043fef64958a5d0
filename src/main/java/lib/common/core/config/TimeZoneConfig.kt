package lib.common.core.config

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The format of the calendar dates the server sends (birth dates, as yyyy-MM-dd), read in this
 * device's time zone so a date stays the same day on screen.
 */
object TimeZoneConfig {
    fun current(): DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }
}
