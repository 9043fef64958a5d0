/*
 * Extension that builds a new offset-change Observable each time it is called on an AppBarLayout.
 */
@file:JvmName("c_2")

package e.h.a.c

import com.google.android.material.appbar.AppBarLayout
import io.reactivex.Observable

fun AppBarLayout.offsetChanges(): Observable<Int> {
    return a(this)
}
