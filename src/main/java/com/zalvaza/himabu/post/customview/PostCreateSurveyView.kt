/*
 * Builds an editable list of survey answer rows inside a rounded, bordered vertical panel that
 * starts with two rows and holds at most six. Each SurveyAnswerView row has a text field and one
 * action button. After every change to surveyItems, refreshRowIndices renumbers the rows, and each
 * row recomputes its hint and whether its button adds or removes. The button calls back into
 * appendAnswerRow or removeAnswerAt, and text edits and resets are reported to the hosting context
 * when it implements SurveyListener.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.imageloader.ignoreResult
import com.jakewharton.rxbinding3.widget.textChanges
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class PostCreateSurveyView : LinearLayout {

    /**
     * Kept in the same order as the child views, so a row's index is both its list position and
     * its view position.
     */
    private val surveyItems: MutableList<SurveyAnswerView> = mutableListOf()

    companion object {
        private const val MAX_SURVEY_ITEMS = 6
    }

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        val drawable = GradientDrawable().apply {
            setColor(getColor(R.color.surface))
            cornerRadius = dpToPx(5F).toFloat()
            setStroke(dpToPx(1F), getColor(R.color.border))
        }
        background = drawable
        val padding = dpToPx(16f)
        setPadding(padding, padding, padding, padding / 2)
        initRows()
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        orientation = VERTICAL
        val drawable = GradientDrawable().apply {
            setColor(getColor(R.color.surface))
            cornerRadius = dpToPx(5F).toFloat()
            setStroke(dpToPx(1F), getColor(R.color.border))
        }
        background = drawable
        val padding = dpToPx(16f)
        setPadding(padding, padding, padding, padding / 2)
        initRows()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        val drawable = GradientDrawable().apply {
            setColor(getColor(R.color.surface))
            cornerRadius = dpToPx(5F).toFloat()
            setStroke(dpToPx(1F), getColor(R.color.border))
        }
        background = drawable
        val padding = dpToPx(16f)
        setPadding(padding, padding, padding, padding / 2)
        initRows()
    }

    private fun initRows() {
        // Clearing first lets a reset reuse this method without old rows staying in the list.
        surveyItems.clear()
        surveyItems.addAll(listOf(SurveyAnswerView(this, context), SurveyAnswerView(this, context)))
        surveyItems.forEach { addView(it) }
        // Runs only after both rows are in the list, because each row reads the list size to
        // choose its button.
        refreshRowIndices()
    }

    private fun refreshRowIndices() {
        surveyItems.forEachIndexed { index, surveyView ->
            surveyView.updateIndex(index)
        }
    }

    /**
     *  Retrieves all answers
     */
    fun getSurveyAnswers() = surveyItems.map {
        // Empty rows give empty strings, so the result has one entry per row in row order.
        it.surveyText.text.toString().trim()
    }

    fun areAllAnswersFilled() =
            surveyItems.all {
                // Whitespace-only text counts as empty, so the two blank initial rows give false.
                it.surveyText.text.trim().isNotEmpty()
            }

    /**
     *  Adds a new answer line view.
     */
    internal fun appendAnswerRow() {
        val surveyView = SurveyAnswerView(this, context)
        // The row must be in surveyItems before renumbering; otherwise the previous last row would
        // keep the add button.
        surveyItems.add(surveyView)
        addView(surveyView)
        refreshRowIndices()
    }

    /**
     *  Removes an answer line view and refreshes the respective menu buttons.
     *  @param index The row index.
     */
    internal fun removeAnswerAt(index: Int) {
        // With two rows only index 0 shows a remove button. Removing it discards both rows and
        // recreates two blank ones, which also clears text already typed, instead of leaving a
        // one-row survey.
        if (surveyItems.size <= 2) {
            // Too few rows for a survey, so start over with the initial rows
            removeAllViews()
            initRows()
            (context as? SurveyListener)?.onSurveyReset()
        } else {
            removeView(surveyItems[index])
            // After removal, renumbering gives the new last row the add button, for example index
            // 2 when four rows shrink to three.
            surveyItems.removeAt(index)
            refreshRowIndices()
        }
    }

    internal enum class ButtonAction {
        ADD,
        REMOVE
    }

    internal class SurveyAnswerView(
        val surveyView: PostCreateSurveyView,
        context: Context
    ): FrameLayout(context) {

        var surveyText: EditText
        private var actionButton: ImageView

        // Row index within the parent survey view
        var index: Int = 0
        var action = ButtonAction.REMOVE

        init {
            inflate(context, R.layout.view_create_survey, this)
            surveyText = findViewById(R.id.surveyText)
            actionButton = findViewById(R.id.actionButton)
            surveyText.requestFocus()
            surveyText
                .textChanges()
                .skipInitialValue()
                .subscribe(
                    {
                        (this@SurveyAnswerView.context as? SurveyListener)?.onSurveyChanged()
                    },
                    {})
                .ignoreResult()
            actionButton.setOnThrottledClickListener {
                when (action) {
                    ButtonAction.ADD -> {
                        surveyView.appendAnswerRow()
                    }
                    ButtonAction.REMOVE ->
                        surveyView.removeAnswerAt(index)
                }
            }
        }

        /**
         *  Updates the [SurveyAnswerView] index
         *  @param index The [SurveyAnswerView] index.
         */
        fun updateIndex(index: Int) {
            this.index = index
            // Indices 0 and 1 use one hint string and later rows another; each gets the 1-based
            // row number, so index 2 shows 3.
            surveyText.hint =
                if (this.index > 1) {
                    context.getString(R.string.survey_answer_hint_option, this.index + 1)
                } else {
                    context.getString(R.string.survey_answer_hint, this.index + 1)
                }

            // Only the last row gets ADD, and only while the list does not hold six rows. With
            // three rows, indices 0 and 1 get REMOVE and index 2 gets ADD; with six rows every
            // button removes.
            action = if (this.index + 1 == surveyView.surveyItems.size && surveyView.surveyItems.size != MAX_SURVEY_ITEMS) {
                ButtonAction.ADD
            } else {
                ButtonAction.REMOVE
            }
            actionButton.setImageResource(
                when (action) {
                    ButtonAction.ADD -> R.drawable.img_plus_circle
                    ButtonAction.REMOVE -> R.drawable.img_close_cirlce
                }
            )
        }
    }

    interface SurveyListener {

        fun onSurveyChanged()

        fun onSurveyReset()
    }
}
