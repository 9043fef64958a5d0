/*
 * Static entry point for Java callers that delegates to the offsetChanges extension.
 */
package e.h.a.c

import com.google.android.material.appbar.AppBarLayout
import io.reactivex.Observable

object b {

    @JvmStatic
    fun offsetChanges(layout: AppBarLayout): Observable<Int> {
        return layout.offsetChanges()
    }
}
