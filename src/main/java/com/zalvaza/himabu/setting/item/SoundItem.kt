/*
 * A settings row that shows the chosen sound name and opens SoundSettingActivity on a throttled
 * click, passing that name as the selected_name extra. The name is fixed at construction, so
 * showing a different selection needs a new item.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.setting.activity.SoundSettingActivity
import com.zalvaza.himabu.setting.item.base.AccountAwareView
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class SoundItem(
    private val soundName: String
) : AccountAwareView() {
    override fun createView(context: Context, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_setting_sound, parent, false)

        fun textValue() {
            view.findViewById<TextView>(R.id.textValue).text = soundName
        }

        textValue()

        view.setOnThrottledClickListener {
            openSoundSettings(context)
        }

        return view
    }

    private fun openSoundSettings(context: Context) {
        val intent = Intent(context, SoundSettingActivity::class.java)
        // The key is a bare string literal, so the receiving screen must read exactly
        // selected_name to see the current choice.
        intent.putExtra("selected_name", soundName)
        context.startActivity(intent)
    }
}
