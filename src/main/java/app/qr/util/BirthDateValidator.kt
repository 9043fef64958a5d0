/*
 * Parses year, month and day text, and checks that together they form a real calendar date.
 * validate then compares the age against an inclusive range of years. All parsing happens at
 * construction, and getCalendar returns a calendar only when the date is valid.
 */
package app.qr.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class BirthDateValidator(
        private val yearText: String,
        private val monthText: String,
        private val dayText: String) {
    private val year = yearText.toIntOrNull()
    private val month = monthText.toIntOrNull()
    private val day = dayText.toIntOrNull()
    /**
     * Valid only when all three fields are integers and strict parsing accepts the date.
     */
    private val valid = if (year != null && month != null && day != null) {
        isValidDate(year, month, day)
    } else {
        false
    }
    private val calendar = if (valid) {
        // GregorianCalendar months are zero-based, so a month text of "3" becomes index 2.
        GregorianCalendar(year!!, month!! - 1, day!!)
    } else {
        null
    }

    private fun isValidDate(YYYY: Int, MM: Int, DD: Int): Boolean {
        val SDF = SimpleDateFormat("yyyy MM dd", Locale.getDefault())
        // Strict parsing rejects day 31 in a 30-day month instead of rolling it into the next
        // month.
        SDF.isLenient = false;
        return try {
            SDF.parse("$YYYY $MM $DD")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun validate(validYearRange: IntRange, errorInvalid: String, errorTooNew: String, errorTooOld: String): String? {
        return if(year == null || month == null || day == null) {
            // Any non-numeric field returns no error message at all, not errorInvalid.
            null
        } else {
            val nowCalendar = GregorianCalendar().apply {
                timeInMillis = TimeUtils.currentMillis()
            }
            // Age is only the difference in years, so a birthday later this year already counts as
            // a year older.
            val age = nowCalendar.get(Calendar.YEAR) - year
            if(!valid || age < 0) {
                errorInvalid
            } else {
                // The range is inclusive: with 13..120, an age of 12 is too new, 121 is too old,
                // and 13 and 120 pass.
                if(age < validYearRange.first) {
                    errorTooNew
                } else if(age > validYearRange.last) {
                    errorTooOld
                } else {
                    null
                }
            }
        }
    }

    fun getCalendar() = calendar

    fun getYear() = yearText

    fun getMonth() = monthText

    fun getDay() = dayText

}
