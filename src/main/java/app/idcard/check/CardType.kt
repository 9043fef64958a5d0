/*
 * Fixed set of identity document types a user can pick. Each entry pairs the key string sent to
 * the server as the card type with a string resource for its on-screen label, and
 * IdCardCheckClient.submitIdCard reads key when uploading.
 */
package app.idcard.check


import com.bralevio.himabuThai.R
import androidx.annotation.StringRes

/**
 * 書類種別の一覧
 */
enum class CardType(val key: String, @StringRes val labelResId: Int) {
    DriverLicense("driver_license", R.string.id_card_check_type_item_driver_license),
    InsuranceCard("insurance_card", R.string.id_card_check_type_item_insurance_card),
    /**
     * The student card flow in IdCardCheckClient.submitStudentCard sends its own fixed key
     * instead, so this key only reaches the server via submitIdCard.
     */
    StudentCard("student_card", R.string.id_card_check_type_item_student_card),
    ResidenceCard("residence_card", R.string.id_card_check_type_item_residence_card),
    InsuranceDoc("insurance_doc", R.string.id_card_check_type_item_insurance_doc),
    MyNumber("my_number", R.string.id_card_check_type_item_my_number),
    Passport("passport", R.string.id_card_check_type_item_passport),
    MutualAidCard("mutual_aid_card", R.string.id_card_check_type_item_mutual_aid_card),
    BasicResidenceCard("basic_residence_card", R.string.id_card_check_type_item_basic_residence_card),
    PensionBook("pension_book", R.string.id_card_check_type_item_pension_book),
    DisabilityCard("disability_card", R.string.id_card_check_type_item_disability_card),
    Other("other", R.string.id_card_check_type_item_other)
}
