/*
 * Formats timestamps as relative spans and millisecond durations as minutes and seconds, and
 * computes a whole-year age from a date string, all measured against TimeUtils' clock.
 */
package app.qr.util

import android.text.format.DateUtils
import java.text.DateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

object TimeFormat {
    fun getRelativeTime(time: Long, now: Long = TimeUtils.currentMillis()): CharSequence {
        // A minimum resolution of 0 lets spans under a minute be reported in seconds;
        // FORMAT_ABBREV_ALL shortens the unit names.
        return DateUtils.getRelativeTimeSpanString(
                time,
                now,
                0L,
                DateUtils.FORMAT_ABBREV_ALL
        )
    }

    fun formatRelative(seconds: Long): CharSequence {
        // Takes epoch seconds and measures them against the current clock.
        return getRelativeTime(TimeUnit.SECONDS.toMillis(seconds))
    }

    fun formatDuration(millis: Long): String {
        // Hours are dropped: 3,725,000 ms is 62 minutes 5 seconds and prints as "02:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)

        return String.format("%02d:%02d", minutes, seconds)
    }

    fun calculateAge(birthDateString: String, dateFormat: DateFormat): Int? {
        // An unparsable string yields null rather than an exception.
        val birthDate = TimeUtils.parseCalendar(birthDateString, dateFormat) ?: return null
        val today = Calendar.getInstance().apply { timeInMillis = TimeUtils.currentMillis() }

        var age = today[Calendar.YEAR] - birthDate[Calendar.YEAR]

        // 誕生日がまだ来ていない場合，1歳引く
        if (today[Calendar.MONTH] < birthDate[Calendar.MONTH] ||
            (today[Calendar.MONTH] == birthDate[Calendar.MONTH] && 
             today[Calendar.DAY_OF_MONTH] < birthDate[Calendar.DAY_OF_MONTH])) {
            age--
        }

        // A birth date later than today gives a negative age, which is reported as null.
        return if (age >= 0) age else null
    }
}
