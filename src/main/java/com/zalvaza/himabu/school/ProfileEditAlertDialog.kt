/*
 * Builds a dialog from the profile-edit alert layout for the DialogHolder base. Its only
 * interaction is a got-it button that dismisses it.
 */
package com.zalvaza.himabu.school

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import jp.bralevio.android.utils.view.DialogHolder
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class ProfileEditAlertDialog(private val context: Context) : DialogHolder() {
    override fun createDialog(): Dialog {
        val dialog = Dialog(context)
        // window can be null, hence the safe call; then no background is set.
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
        dialog.setContentView(R.layout.dialog_profile_edit_alert)

        dialog.findViewById<TextView>(ViewIdResources.buttonGotIt).setOnThrottledClickListener {
            dialog.dismiss()
        }

        return dialog
    }
}
