package com.zalvaza.himabu.chat.activity

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R

/**
 * Explains the ID-verified badge shown next to a chat partner's name.
 */
class VerifiedBadgeHelper(private val context: Context) {

    fun showDescription() {
        AlertDialog.Builder(context).run {
            setTitle(R.string.id_card_check_status_success_title)
            setMessage(R.string.id_card_check_status_success_message)
            setPositiveButton(R.string.common_got_it, null)
            create()
        }.show()
    }
}
