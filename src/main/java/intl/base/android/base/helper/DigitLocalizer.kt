package intl.base.android.base.helper

import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Writes ASCII digits with the digits of a language: Thai gives "๑" for '1'. Languages written
 * with ASCII digits, and characters that are not digits, come back unchanged.
 */
object DigitLocalizer {

    /**
     * Zero digits of the languages whose locale data does not use native digits by default.
     */
    private val nativeZeroDigits = mapOf(
        "th" to '\u0E50',
        "ar" to '\u0660',
        "fa" to '\u06F0',
        "hi" to '\u0966',
        "bn" to '\u09E6',
        "my" to '\u1040',
        "lo" to '\u0ED0',
        "km" to '\u17E0'
    )

    fun localize(char: Char, language: String): String {
        if (char !in '0'..'9') return char.toString()
        val zero = nativeZeroDigits[language]
            ?: DecimalFormatSymbols.getInstance(Locale(language)).zeroDigit
        return (zero + (char - '0')).toString()
    }
}
