/*
 * Extension shortcuts that load an avatar or a URL into an ImageView, using DefaultImageLoader
 * bound to the view's own context.
 */
package com.zalvaza.himabu.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.imageloader.DefaultImageLoader
import com.zalvaza.himabu.model.realm.User

fun ImageView.loadUserAvatar(url: String?) {
    DefaultImageLoader.with(context).loadUserAvatar(this, url)
}

fun ImageView.loadUserAvatar(user: User?) {
    DefaultImageLoader.with(context).loadUserAvatar(this, user)
}

fun ImageView.loadImageFromUrl(
        url: String?,
        @DrawableRes placeholderId: Int? = null,
        @DrawableRes errorId: Int? = null
) {
    // The loader takes the error id before the placeholder id, which is the reverse of this
    // function's parameter order.
    DefaultImageLoader.with(context).loadUrl(this, url, errorId, placeholderId)
}
