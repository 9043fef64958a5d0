/*
 * Shows one-time tooltips anchored to views, with each tooltip's seen flag kept in AppPreferences.
 * Each Tooltip constant bundles its title and description strings, its placement, a read of its
 * show flag, and a writer that stores the inverse of the value passed. show checks the flag and
 * clears it at once. It then pops the tooltip up right away, or after the anchor's next layout
 * pass. resetAll sets every listed flag back so the tooltips can show again.
 */
package com.zalvaza.himabu.navigation

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.view.ViewCompat

import app.imageloader.drawable.RoundedBackgroundDrawable

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

class TooltipHelper(
    private val prefs: AppPreferences
) {
    /**
     * Passing false makes each prefSetter store true, so all six tooltips become eligible to show
     * again.
     */
    fun resetAll() {
        listOf(
            Tooltip.ChatTooltip,
            Tooltip.CallTimelineTooltip,
            Tooltip.CallPostingTooltip,
            Tooltip.ProfileChatTooltip,
            Tooltip.ProfileLetterTooltip,
            Tooltip.PostCreateTooltip,
        ).forEach {
            it.prefSetter.invoke(prefs, false)
        }
    }

    /**
     * Returns false when the tooltip's flag says it was already seen. Returns true when the popup
     * was shown or is waiting for layout. doOnDismiss runs once the popup is dismissed.
     */
    fun show(
        view: View,
        tooltip: Tooltip,
        doOnDismiss: () -> Unit = {}
    ): Boolean {
        if (!tooltip.condition.invoke(prefs)) return false
        // Passing true stores false. The flag is cleared before the popup appears, so the tooltip
        // counts as seen even if the anchor never lays out or the popup is never shown.
        tooltip.prefSetter.invoke(prefs, true)

        // The popup positions itself against the anchor, which needs a finished layout. Until
        // then, show waits for the next layout change.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            showPopup(view, tooltip, doOnDismiss)
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removing the listener first keeps later layout changes from opening the
                    // popup again.
                    v.removeOnLayoutChangeListener(this)
                    showPopup(view, tooltip, doOnDismiss)
                }
            })
        }
        return true
    }

    private fun showPopup(
        view: View,
        tooltip: Tooltip,
        doOnDismiss: () -> Unit
    ) {
        val context = view.context
        // Inflated without a parent because the tooltip popup hosts it. The rounded background is
        // filled with the primary color and has a corner radius of 10.
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.part_tooltip_content, null, false).apply {
                background = RoundedBackgroundDrawable(
                    resources = view.resources,
                    fillColor = R.color.primary,
                    cornerRadius = 10f
                )
                // Only the title is set here. The builder fills in the description through text
                // and the id passed to contentView.
                findViewById<TextView>(ViewIdResources.textTooltipTitle).setText(tooltip.titleRes)
            }

        SimpleTooltip.Builder(context).apply {
            // Touches inside the bubble are ignored. A touch outside dismisses it, which triggers
            // the listener below and so doOnDismiss.
            dismissOnInsideTouch(false)
            anchorView(view)
            gravity(tooltip.gravity)
            contentView(contentView, R.id.textTooltipDescription)
            text(tooltip.descriptionRes)
            dismissOnOutsideTouch(true)
            onDismissListener(SimpleTooltip.OnDismissListener {
                doOnDismiss.invoke()
            })
        }
            .build()
            .show()
    }

    /**
     * Each subtype pairs its strings and gravity with a condition and a prefSetter over one
     * AppPreferences flag. prefSetter(prefs, shown) writes !shown, so prefSetter(prefs, true)
     * makes condition return false afterwards.
     */
    sealed class Tooltip(
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int,
        val gravity: Int,
        val condition: (AppPreferences) -> Boolean,
        val prefSetter: (AppPreferences, Boolean) -> Unit
    ) {
        /**
         * Anchored below the view, like CallTimelineTooltip and ProfileChatTooltip; the other
         * three use Gravity.TOP.
         */
        object ChatTooltip : Tooltip(
            titleRes = R.string.tooltip_hima_chat_title,
            descriptionRes = R.string.tooltip_hima_chat_description,
            gravity = Gravity.BOTTOM,
            condition = { it.tooltipShouldShowHimachat },
            prefSetter = { prefs, b -> prefs.tooltipShouldShowHimachat = !b }
        )

        object CallTimelineTooltip : Tooltip(
            titleRes = R.string.tooltip_call_timeline_title,
            descriptionRes = R.string.tooltip_call_timeline_description,
            gravity = Gravity.BOTTOM,
            condition = { it.tooltipShouldShowCallTimeline },
            prefSetter = { prefs, b -> prefs.tooltipShouldShowCallTimeline = !b }
        )

        object CallPostingTooltip : Tooltip(
            titleRes = R.string.tooltip_call_posting_title,
            descriptionRes = R.string.tooltip_call_posting_description,
            gravity = Gravity.TOP,
            condition = { it.tooltipShouldShowCallPosting },
            prefSetter = { prefs, b -> prefs.tooltipShouldShowCallPosting = !b }
        )

        object ProfileChatTooltip : Tooltip(
            titleRes = R.string.tooltip_profile_chat_title,
            descriptionRes = R.string.tooltip_profile_chat_description,
            gravity = Gravity.BOTTOM,
            condition = { it.tooltipShouldShowProfileChat },
            prefSetter = { prefs, b -> prefs.tooltipShouldShowProfileChat = !b }
        )

        object ProfileLetterTooltip : Tooltip(
            titleRes = R.string.tooltip_profile_letter_title,
            descriptionRes = R.string.tooltip_profile_letter_description,
            gravity = Gravity.TOP,
            condition = { it.tooltipShouldShowProfileLetter },
            prefSetter = { prefs, b -> prefs.tooltipShouldShowProfileLetter = !b }
        )

        /**
         * A new subtype must also be added to the list in resetAll, or resetting will not restore
         * its flag.
         */
        object PostCreateTooltip : Tooltip(
            titleRes = R.string.tooltip_post_create_title,
            descriptionRes = R.string.tooltip_post_create_description,
            gravity = Gravity.TOP,
            condition = { it.tooltipShouldShowPostCreate },
            prefSetter = { prefs, b -> prefs.tooltipShouldShowPostCreate = !b }
        )
    }
}
