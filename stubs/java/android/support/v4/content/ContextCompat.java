// Stand-in for the support library's android.support.v4.content.ContextCompat, with the one member
// MultiSlider 1.2 (built on the support library, which is not on this class path) calls: it hands on
// to AndroidX's ContextCompat, as Jetifier maps it in a Gradle build.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
  public static Drawable getDrawable(Context context, int id) {
    return androidx.core.content.ContextCompat.getDrawable(context, id);
  }
}
