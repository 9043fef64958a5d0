/*
 * Inflates a follow banner whose button opens an ACTION_VIEW intent for the official account. The
 * URI is built by appending config.twitterOfficialAccount to the url_twitter string resource, and
 * whichever app handles that URI receives it.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.setting.item.base.AccountAwareView

class TwitterFollowItem(
    private val config: HimabuConfig
) : AccountAwareView() {

    override fun createView(context: Context, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_setting_twitter_follow, parent, false)
        // Only the follow button reacts to clicks, not the whole row.
        view.findViewById<View>(R.id.buttonFollow).setOnClickListener {
            val uri = Uri.parse(context.getString(R.string.url_twitter) + config.twitterOfficialAccount)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            context.startActivity(intent)
        }
        return view
    }
}
