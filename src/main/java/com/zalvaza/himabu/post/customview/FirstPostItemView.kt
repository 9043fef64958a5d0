/*
 * Builds the fixed first item of a post list: at construction it inflates its layout, fills an
 * underlined "#title" tag and a welcome text from the injected PostManager, and makes the
 * background image open HashtagActivity for that title. setGender only swaps the background
 * drawable, so it can be called any time after construction.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources.imageBackground
import com.zalvaza.himabu.ViewIdResources.textTag
import com.zalvaza.himabu.ViewIdResources.textTitle
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.activity.HashtagActivity
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FirstPostItemView constructor(
  context: Context
) : FrameLayout(context), KoinComponent {
  /**
   * Resolved lazily by Koin on first access, which happens inside init, so a PostManager must be
   * registered before this view is constructed.
   */
  private val postManager: PostManager by inject()

  init {
    inflate(context, R.layout.view_post_item_first_post, this)

    // ORing adds the underline while keeping whatever paint flags the layout already set.
    findViewById<TextView>(textTag).paintFlags = findViewById<TextView>(textTag).paintFlags or
        Paint.UNDERLINE_TEXT_FLAG
    // Read once here; the click handler captures this value, so later changes in postManager do
    // not change the hashtag that is sent.
    val firstPostTitle = postManager.firstPostTitle
    findViewById<TextView>(textTag).text = "#$firstPostTitle"
    findViewById<TextView>(textTitle).text = postManager.welcomeText
    findViewById<ImageView>(imageBackground).setOnThrottledClickListener {
      context.startActivity(Intent(context, HashtagActivity::class.java).apply {
        putExtra("hashtag", firstPostTitle)
      })
    }
  }

  /**
   * FEMALE picks the female background; null and every other value fall back to the male one.
   */
  fun setGender(gender: Gender?) {
    val getFirstPostBackgroundResId = if (gender == Gender.FEMALE) {
      R.drawable.bg_fig_female
    } else {
      R.drawable.bg_fig_male
    }
    findViewById<ImageView>(imageBackground).setImageResource(getFirstPostBackgroundResId)
  }
}
