/*
 * Inflates the empty-media layout once on construction, then fills its tinted icon, title and
 * message from resource ids.
 */
package com.zalvaza.himabu.post.viewholder

import android.content.Context
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.getTintedDrawable
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.part_post_media_empty.*

class EmptyStateHolder(private val context: Context) : LayoutContainer {

  override val containerView: View =
    View.inflate(context, R.layout.part_post_media_empty, null)

  // Each call overwrites all three views, so one holder can show different empty states.
  fun showEmptyState(@StringRes title: Int, @StringRes message: Int, @DrawableRes icon: Int) {
    image.setImageDrawable(getTintedDrawable(context, icon, R.color.ic_1_on_dark))
    textTitle.setText(title)
    textMessage.setText(message)
  }
}
