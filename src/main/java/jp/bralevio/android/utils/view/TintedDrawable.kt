package jp.bralevio.android.utils.view

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * The drawable [resId] tinted with [colorRes], and with [activatedColorRes] while activated. With
 * no colour the drawable is returned untinted.
 */
fun Context.getTintedDrawable(
    @DrawableRes resId: Int,
    @ColorRes colorRes: Int = 0,
    @ColorRes activatedColorRes: Int = 0
): Drawable = getIcon(resId, colorRes, activatedColorRes)

/**
 * [Context.getTintedDrawable] with the context as first argument.
 */
@JvmName("getTintedDrawableOf")
fun getTintedDrawable(
    context: Context,
    @DrawableRes resource: Int,
    @ColorRes colorResource: Int = 0,
    @ColorRes activatedColorResource: Int = 0
): Drawable = context.getIcon(resource, colorResource, activatedColorResource)
