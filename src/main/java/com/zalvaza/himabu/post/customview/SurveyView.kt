/*
 * Builds a survey block from an inflated layout: renderSurvey clears surveyLayout and fills it
 * with one ResultRow per choice when the survey has been voted on, or one VoteButton per choice
 * otherwise. A vote button only reports the chosen choice id through callback; nothing in the view
 * changes on click, so showing results needs a fresh renderSurvey call with updated survey data.
 * Each result row sizes its bar to its choice's share of all votes once the row has been laid out,
 * either at once or through WidthAnimation over 1000 ms.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.Survey
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.view_post_survey.view.*
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedBorderDrawable
import app.imageloader.text.highlightNumbers

class SurveyView(
    context: Context
) : LinearLayout(context) {

    /**
     * Read only when a button is clicked, so it can be set or replaced after the buttons are
     * bound.
     */
    var callback: Callback? = null

    init {
        LinearLayout.inflate(context, R.layout.view_post_survey, this)
    }

    // Shows result bars once the user has voted, otherwise one vote button per choice.
    fun renderSurvey(survey: Survey, animate: Boolean = false) {
        // Resetting background, children and padding on every call lets the same view switch from
        // vote buttons to result rows without leftovers.
        surveyLayout.background = null
        surveyLayout.removeAllViews()
        surveyLayout.isEnabled = false
        surveyCountText.text = resources
            .getString(R.string.survey_count_text, survey.votesCount)
            .highlightNumbers(listOf(StyleSpan(Typeface.BOLD)))
        if (survey.voted) {
            surveyLayout.background = surveyBackground
            val paddingSide = dpToPx(12f)
            // Bottom padding is half the side padding: 12dp on the sides and top, 6dp at the
            // bottom.
            surveyLayout.setPadding(paddingSide, paddingSide, paddingSide, paddingSide/2)
            for (item in survey.choices) {
                ResultRow(context).let {
                    it.bind(survey, item, animate)
                    surveyLayout.addView(it)
                }
            }
        } else {
            surveyLayout.setPadding(0, 0, 0, 0)
            for (item in survey.choices) {
                VoteButton(context).let {
                    it.bind(survey, item)
                    surveyLayout.addView(it)
                }
            }
        }
    }

    /**
     * Inner so it can reach the enclosing view's callback and surveyBackground; ResultRow needs
     * neither and is a plain nested class.
     */
    private inner class VoteButton(context: Context) : FrameLayout(context) {

        init {
            inflate(context, R.layout.view_survey_vote, this)
        }

        private val button = findViewById<TextView>(R.id.voteButton).apply {
            background = surveyBackground
        }

        fun bind(survey: Survey, choice: Survey.Choices) {
            button.text = choice.label
            // Reports the survey and the choice id only; the click itself does not mark the survey
            // as voted.
            button.setOnThrottledClickListener {
                callback?.onChoiceSelected(this@SurveyView, survey, choice.id)
            }
        }

    }

    private class ResultRow(context: Context) : FrameLayout(context) {

        init {
            inflate(context, R.layout.view_survey_result, this)
        }

        private val title: TextView = findViewById(R.id.choiceTitle)
        private val resultText: TextView = findViewById(R.id.choiceResult)
        private val bar = findViewById<View>(R.id.choiceResultBar).apply {
            isEnabled = false
        }

        fun bind(survey: Survey, choice: Survey.Choices, animate: Boolean) {
            // A total of zero gives ratio 0 instead of dividing by zero, so every choice shows 0%
            // and the short stub bar. Example: 3 of 8 votes gives 0.375, shown as "38%" after
            // rounding 37.5.
            val ratio = if (survey.votesCount > 0) {
                choice.votesCount.toFloat() / survey.votesCount
            } else {
                0f
            }
            val hasVotes = ratio > 0
            val backgroundResource = if (hasVotes) {
                R.color.button_bg_blue
            } else {
                R.color.button_bg_disabled
            }

            title.setTextColor(title.getColor(if (hasVotes) R.color.text_1 else R.color.survey_text_bar_title))
            title.text = choice.label

            resultText.setTextColor(resultText.getColor(if (hasVotes) R.color.text_1 else R.color.survey_text_bar_result))
            resultText.text = "${Math.round(ratio * 100)}%"

            if (hasVotes) {
                // The row width is only known after layout.
                post {
                    // width is the ResultRow's own width; a 600px row at ratio 0.375 gives a 225px
                    // bar.
                    val parentWidth = width
                    val expectedWidth = (parentWidth * ratio).toInt()
                    bar.background = RoundedBorderDrawable(bar.resources, backgroundResource, disabledFillColor = backgroundResource, cornerRadius = 3f)
                    if (animate) {
                        // The bar grows from zero to expectedWidth rather than jumping to it.
                        bar.startAnimation(WidthAnimation(bar, expectedWidth).apply {
                            duration = 1000
                        })
                    } else {
                        bar.layoutParams.width = expectedWidth
                        bar.requestLayout()
                    }
                }
            } else {
                // Choices without votes get a fixed 8dp stub bar in the disabled colour instead of
                // a proportional one.
                bar.layoutParams.width = bar.dpToPx(8f)
                bar.background = RoundedBorderDrawable(bar.resources, backgroundResource, disabledFillColor = backgroundResource, cornerRadius = 3f)
            }

        }

    }

    private class WidthAnimation(private val target: View, private val targetWidth: Int) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Width follows interpolatedTime as a fraction of targetWidth; layout is skipped while
            // that width is still 0.
            target.layoutParams.width = (targetWidth * interpolatedTime).toInt()
            if (target.layoutParams.width > 0) {
                target.requestLayout()
            }
        }

        /**
         * Tells the animation framework that this animation changes the view's bounds.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    /**
     * The getter builds a new drawable on every read, so the container and each vote button get
     * their own instance.
     */
    private val surveyBackground: RoundedBorderDrawable get() {
        return RoundedBorderDrawable(
            resources,
            fillColor = com.bralevio.webrtclib.R.color.transparent,
            strokeColor = R.color.border,
            disabledFillColor = com.bralevio.webrtclib.R.color.transparent,
            disabledStrokeColor = R.color.border,
            strokeWidth = 1f,
            cornerRadius = 8f
        )
    }

    /**
     * Implemented by the host, which receives the vote and must re-render the view itself.
     */
    interface Callback {
        fun onChoiceSelected(surveyView: SurveyView, survey: Survey, choiceId: Long)
    }

}
