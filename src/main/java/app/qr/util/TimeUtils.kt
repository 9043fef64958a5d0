/*
 * Supplies the current time through a swappable clock and converts Gregorian dates to Japanese era
 * notation, plus day comparison and lenient string parsing. Era lookup depends on the enum listing
 * eras newest first, because findEra takes the first era that started on or before the date.
 */
package app.qr.util

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object TimeUtils {

    // 時刻提供．差し替え可能
    var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Every time read in these utilities passes through clock, so assigning a new function changes
     * what Throttle and TimeFormat see.
     */
    fun currentMillis(): Long = clock()

    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    fun currentSeconds(): Long = currentMillis() / 1000

    // 日本の元号を表す
    enum class JapaneseEra(val japaneseName: String, val startDate: GregorianCalendar) {
        /**
         * Order matters: with the newest era first, findEra's first match is the latest era that
         * has begun.
         */
        REIWA("令和", GregorianCalendar(2019, Calendar.MAY, 1)),
        HEISEI("平成", GregorianCalendar(1989, Calendar.JANUARY, 8)),
        SHOWA("昭和", GregorianCalendar(1926, Calendar.DECEMBER, 25)),
        TAISHO("大正", GregorianCalendar(1912, Calendar.JULY, 30)),
        MEIJI("明治", GregorianCalendar(1868, Calendar.JANUARY, 1))
    }

    fun GregorianCalendar.toJapaneseString(): String? {
        // Calendar.MONTH counts from 0, hence the + 1. The result is the era name, then year,
        // month and day, each followed by its Japanese unit character and none zero-padded.
        val month = this.get(Calendar.MONTH) + 1
        val day = this.get(Calendar.DATE)

        // 対応するJapaneseEraを見つける
        val (era, year) = findEra(this) ?: return null

        return "${era.japaneseName}${year}年${month}月${day}日"
    }

    fun findEra(date: GregorianCalendar): Pair<JapaneseEra, Int>? {
        // 各時代をループして適切なものを見つける
        for (era in JapaneseEra.values()) {
            // Calendar compares by instant, so a date equal to an era's start belongs to that era.
            if (date >= era.startDate) {
                // 元号の年を計算
                val year = date[Calendar.YEAR] - era.startDate[Calendar.YEAR] + 1
                return Pair(era, year)
            }
        }
        // 該当する元号がない場合（明治以前など）
        return null
    }

    fun isSameDay(date1: Date, date2: Date): Boolean {
        val calendar1 = Calendar.getInstance().apply { time = date1 }
        val calendar2 = Calendar.getInstance().apply { time = date2 }

        // Both calendars use the default time zone, so the answer depends on the device's zone.
        return calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR] &&
                calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR]
    }

    fun parseCalendar(dateString: String, dateFormat: DateFormat): Calendar? {
        return try {
            val date = dateFormat.parse(dateString)
            Calendar.getInstance().apply { time = date }
        } catch (e: Exception) {
            null
        }
    }
}
