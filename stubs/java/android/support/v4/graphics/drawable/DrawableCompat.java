// Stand-in for the support library's android.support.v4.graphics.drawable.DrawableCompat, with the
// members MultiSlider 1.2 calls: they hand on to AndroidX's DrawableCompat, as Jetifier maps them in a
// Gradle build.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {
  public static Drawable wrap(Drawable drawable) {
    return androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
  }

  public static void setTint(Drawable drawable, int tint) {
    androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, tint);
  }
}
