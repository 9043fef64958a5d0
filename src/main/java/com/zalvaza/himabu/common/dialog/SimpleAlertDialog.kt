/*
 * Shows a modal alert with a title, a description, an optional image and up to three buttons, each
 * hidden when its text is empty. The resource-id constructor turns each string id into text, with
 * 0 giving an empty string, and hands everything to the string constructor, which only stores the
 * values. No view is touched until onCreate, which inflates the layout, fills it from the stored
 * values and wires each button to its callback. A callback that returns true dismisses the dialog;
 * false leaves it open.
 */
package com.zalvaza.himabu.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.imageloader.drawable.RoundedBackgroundDrawable as ButtonBackgroundDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import jp.bralevio.android.utils.view.color as getColor

class SimpleAlertDialog : Dialog {

    private val title : String
    private val description : String
    private val imageResId : Int
    private val firstActionButtonText : String
    private val secondActionButtonText : String
    private val bottomActionButtonText : String
    /**
     * These are color resource ids, not resolved colors: onCreate turns the background ids into
     * rounded drawables and the text-color ids into colors through the context.
     */
    private val firstButtonBackground : Int
    private val firstButtonTextColor : Int
    private val secondButtonBackground : Int
    private val secondButtonTextColor : Int

    /** Callback for first button click.
     * Returns 'true' to close dialog on click
     */
    var onFirstActionButtonClick : (() -> Boolean)
    /** Callback for second button click.
     * Returns 'true' to close dialog on click
     */
    var onSecondActionButtonClick : (() -> Boolean)
    /** Callback for bottom button click.
     * Returns 'true' to close dialog on click
     */
    var onBottomActionButtonClick : (() -> Boolean)

    /**
     * Takes the texts as strings (an empty button text hides the button)
     */
    constructor (
        context : Context,
        title : String = "",
        description : String = "",
        @DrawableRes imageResId : Int = 0,
        firstActionButtonText : String = "",
        secondActionButtonText : String = "",
        bottomActionButtonText : String = "",
        @ColorRes firstButtonBackground : Int = R.color.button_bg_blue,
        @ColorRes firstButtonTextColor : Int = R.color.text_1_on_dark,
        @ColorRes secondButtonBackground : Int = R.color.button_bg_blue,
        @ColorRes secondButtonTextColor : Int = R.color.text_1_on_dark,
        onFirstActionButtonClick : () -> Boolean = { true },
        onSecondActionButtonClick : () -> Boolean = { true },
        onBottomActionButtonClick : () -> Boolean = { true }
    ) : super(context) {
        this.title = title
        this.description = description
        this.imageResId = imageResId
        this.firstActionButtonText = firstActionButtonText
        this.secondActionButtonText = secondActionButtonText
        this.bottomActionButtonText = bottomActionButtonText
        this.firstButtonBackground = firstButtonBackground
        this.firstButtonTextColor = firstButtonTextColor
        this.secondButtonBackground = secondButtonBackground
        this.secondButtonTextColor = secondButtonTextColor
        // The callbacks are mutable, and the click listeners read them only when a click happens.
        // Reassigning one after construction, even while the dialog is showing, changes what the
        // next click runs.
        this.onFirstActionButtonClick = onFirstActionButtonClick
        this.onSecondActionButtonClick = onSecondActionButtonClick
        this.onBottomActionButtonClick = onBottomActionButtonClick
    }

    /**
     * Helper for setting string resources (0 gives an empty text)
     *
     * @param context    calling context
     *
     * For all others, see the other constructor
     */
    constructor (
        context: Context,
        @StringRes title: Int = 0,
        @StringRes description: Int = 0,
        @DrawableRes imageResId: Int = 0,
        @StringRes firstActionButtonText: Int = 0,
        @StringRes secondActionButtonText: Int = 0,
        @StringRes bottomActionButtonText: Int = 0,
        @ColorRes firstButtonBackground: Int = R.color.button_bg_blue,
        @ColorRes firstButtonTextColor: Int = R.color.text_1_on_dark,
        @ColorRes secondButtonBackground: Int = R.color.button_bg_blue,
        @ColorRes secondButtonTextColor: Int = R.color.text_1_on_dark,
        onFirstActionButtonClick: () -> Boolean = { true },
        onSecondActionButtonClick: () -> Boolean = { true },
        onBottomActionButtonClick: () -> Boolean = { true }
    ) : this (
        context,
        if (title == 0) "" else context.getString(title),
        if (description == 0) "" else context.getString(description),
        imageResId,
        if (firstActionButtonText == 0) "" else context.getString(firstActionButtonText),
        if (secondActionButtonText == 0) "" else context.getString(secondActionButtonText),
        if (bottomActionButtonText == 0) "" else context.getString(bottomActionButtonText),
        firstButtonBackground,
        firstButtonTextColor,
        secondButtonBackground,
        secondButtonTextColor,
        onFirstActionButtonClick,
        onSecondActionButtonClick,
        onBottomActionButtonClick
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features have to be requested before any content is set, so this call must stay
        // ahead of setContentView. The next line then sets the window background from a drawable
        // resource.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(R.drawable.bg_dialog)

        // The lookups below need this layout to be inflated, so they must come after this call.
        setContentView(R.layout.dialog_simple_alert)

        findViewById<TextView>(ViewIdResources.textAlertTitle).apply {
            text = title
        }
        findViewById<TextView>(ViewIdResources.textAlertDescription).apply {
            text = description
        }

        // An id of 0 means no image, and the ImageView is then left as the layout defines it.
        if (imageResId != 0) {
            findViewById<ImageView>(ViewIdResources.imageAlert).apply {
                setImageResource(imageResId)
            }
        }

        findViewById<TextView>(ViewIdResources.buttonAction1).apply {
            text = firstActionButtonText
            // An empty text gives GONE rather than INVISIBLE, so a hidden button takes no space in
            // the layout.
            visibility = if (firstActionButtonText.isNotEmpty()) View.VISIBLE else View.GONE
            // A new drawable is built from the color resource each time onCreate runs, and the
            // text color on the next line is resolved from its resource in the same way.
            background = ButtonBackgroundDrawable(resources, firstButtonBackground)
            setTextColor(getColor(firstButtonTextColor))
            setOnClickListener {
                // Only an explicit true dismisses the dialog. A callback that returns false, for
                // example after a failed check, keeps the dialog open with this listener still
                // attached.
                if (onFirstActionButtonClick?.invoke() == true) {
                    dismiss()
                }
            }
        }

        findViewById<TextView>(ViewIdResources.buttonAction2).apply {
            text = secondActionButtonText
            // For example, the resource constructor called with secondActionButtonText = 0 stores
            // "" for this text, so this button is gone and only the first one shows.
            visibility = if (secondActionButtonText.isNotEmpty()) View.VISIBLE else View.GONE
            background = ButtonBackgroundDrawable(resources, secondButtonBackground)
            setTextColor(getColor(secondButtonTextColor))
            setOnClickListener {
                if (onSecondActionButtonClick?.invoke() == true) {
                    dismiss()
                }
            }
        }

        // Unlike the two action buttons, this one gets no background or text color here, so it
        // keeps whatever styling the layout gives it.
        findViewById<TextView>(ViewIdResources.buttonActionBottom).apply {
            visibility = if (bottomActionButtonText.isNotEmpty()) View.VISIBLE else View.GONE
            text = bottomActionButtonText
            setOnClickListener {
                if (onBottomActionButtonClick?.invoke() == true) {
                    dismiss()
                }
            }
        }
    }

    companion object

}
