// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.view.ViewUtils, used by the SDK's movie
// classes in src.
package com.elvovia.ad.internal.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
