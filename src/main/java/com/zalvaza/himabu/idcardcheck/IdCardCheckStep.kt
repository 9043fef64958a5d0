/*
 * Lists the possible steps of the identity check flow, each with its title string resource; the
 * presenter chooses which steps are used and in what order.
 */
package com.zalvaza.himabu.idcardcheck

import com.bralevio.himabuThai.R

enum class IdCardCheckStep(val titleResId: Int) {
    CardPhoto(R.string.id_card_check_photo_title),

    CardIssueDate(R.string.id_card_check_issue_date_title),

    SchoolType(R.string.id_card_check_school_type_title),

    CardType(R.string.id_card_check_type_title),

    BirthDate(R.string.id_card_check_birthdate_title),

    Confirm(R.string.id_card_check_confirm_title),
}
