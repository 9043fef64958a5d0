/*
 * Kotlin extension helpers for Android UI code. They resolve colors, convert dp to pixels, build
 * tinted icons with state-dependent colors, read system bar dimensions, show and hide the soft
 * keyboard, and attach click listeners, some of them throttled. Most receiver variants delegate to
 * one base form, such as Resources.dpToPx or Context.color, so a change there reaches every
 * variant.
 */
package jp.bralevio.android.utils.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.StateSet
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import app.qr.util.Throttle
import kotlin.math.roundToInt

fun Context.color(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun TextView.setRightIcon(@DrawableRes iconRes: Int, @ColorRes tintRes: Int) {
    // An iconRes of 0 clears the right drawable, and a tintRes of 0 leaves the icon untinted
    // through getIcon.
    val drawable: Drawable? = if (iconRes == 0) null else context.getIcon(iconRes, tintRes)
    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
}

val Context.statusBarHeight: Int
    get() {
        // The platform dimension is looked up by name at runtime. getIdentifier returns 0 when it
        // is absent, which yields a height of 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

fun Resources.color(@ColorRes colorRes: Int): Int = ResourcesCompat.getColor(this, colorRes, null)

fun View.color(@ColorRes colorRes: Int): Int = context.color(colorRes)

val Context.screenSize: Point
    get() = Point().apply {
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getSize(this)
    }

fun Fragment.color(@ColorRes colorRes: Int): Int = resources.color(colorRes)

/**
 * For example, 16 dp at density 2.625 gives 42.0, which rounds to 42 pixels.
 */
fun Resources.dpToPx(dp: Float): Int = (dp * displayMetrics.density).roundToInt()

fun View.dpToPx(dp: Float): Int = resources.dpToPx(dp)

fun View.showKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
        this,
        InputMethodManager.SHOW_IMPLICIT
    )
}

fun Context.dpToPx(dp: Float): Int = resources.dpToPx(dp)

fun Fragment.dpToPx(dp: Float): Int = resources.dpToPx(dp)

// Tints the icon; the activated and disabled colors, when given, apply to those states only.
fun Context.getIcon(
    @DrawableRes resId: Int,
    @ColorRes colorRes: Int = 0,
    @ColorRes activatedColorRes: Int = 0,
    @ColorRes disabledColorRes: Int = 0
): Drawable {
    // The !! throws if the resource cannot be loaded as a drawable.
    val baseDrawable = AppCompatResources.getDrawable(this, resId)!!
    if (colorRes == 0) return baseDrawable

    val list: ColorStateList = when {
        (activatedColorRes == 0 && disabledColorRes == 0) -> {
            ColorStateList.valueOf(color(colorRes))
        }
        (activatedColorRes != 0 && disabledColorRes == 0) -> {
            // A ColorStateList uses its first matching state spec. WILD_CARD matches everything,
            // so it must come last as the fallback.
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_activated), StateSet.WILD_CARD), intArrayOf(
                color(activatedColorRes), color(colorRes)
            ))
        }
        (activatedColorRes == 0 && disabledColorRes != 0) -> {
            // Enabled views get colorRes, and every other view falls through to the disabled
            // color.
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD), intArrayOf(
                color(colorRes), color(disabledColorRes)
            ))
        }
        else -> {
            // Enabled-and-activated is listed before enabled alone; otherwise the activated color
            // would never be reached.
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_activated), intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD), intArrayOf(
                color(activatedColorRes), color(colorRes), color(disabledColorRes)
            ))
        }
    }

    // Mutating the wrapped drawable keeps the tint from spreading to other drawables that share
    // the same constant state.
    val drawable = DrawableCompat.wrap(baseDrawable).mutate()
    DrawableCompat.setTintList(drawable, list)
    return drawable
}

// Activity

fun Activity.showKeyboard() = currentFocus?.showKeyboard()

fun View.onThrottledClick(action: () -> Unit) {
    // Each call creates its own Throttle, so the throttle is never shared between views or between
    // successive listeners.
    val throttle = Throttle()
    setOnClickListener {
        throttle.runUnlessThrottled(action)
    }
}

/**
 * This returns the attribute's resource ID, or 0 if it does not resolve. The TypedArray is
 * recycled after reading because it is pooled.
 */
fun Context.getThemeAttributeValue(attrId: Int): Int = obtainStyledAttributes(intArrayOf(attrId)).run {
    getResourceId(0, 0).apply { recycle() }
}

fun TextView.setLeftIcon(@DrawableRes iconRes: Int, @ColorRes tintRes: Int) {
    val drawable: Drawable? = if (iconRes == 0) null else context.getIcon(iconRes, tintRes)
    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
}

val Context.actionBarHeight: Int
    get() = TypedValue().run {
        // When the theme does not define actionBarSize, the height is 0. Otherwise the complex
        // dimension data is converted to pixels for the current display.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, this, true))
            TypedValue.complexToDimensionPixelSize(data, resources.displayMetrics)
        else 0
    }

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun Activity.hideKeyboard() = currentFocus?.hideKeyboard()

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

fun MenuItem.onThrottledItemClick(action: () -> Unit): MenuItem {
    val throttle = Throttle()
    setOnMenuItemClickListener {
        throttle.runUnlessThrottled(action)
        // Returning true marks the click as consumed, and the item is returned to allow chaining.
        true
    }
    return this
}

/**
 * This lazy has no synchronization, so its value must only be read from a single thread.
 */
inline fun <T> lazyNone(noinline initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)
