// Stand-in for the support library's android.support.v4.content.ContextCompat, with the members
// MultiSlider 1.2 and uCrop 2.2.0 (built on the support library, which is not on this class path) call:
// they hand on to AndroidX's ContextCompat, as Jetifier maps them in a Gradle build.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
  public static Drawable getDrawable(Context context, int id) {
    return androidx.core.content.ContextCompat.getDrawable(context, id);
  }

  public static int getColor(Context context, int id) {
    return androidx.core.content.ContextCompat.getColor(context, id);
  }
}
