// Stand-in for the support library's android.support.v7.widget.Toolbar, which uCrop 2.2.0's crop screen
// (built on the support library, which is not on this class path) inflates and sets as its action bar:
// AndroidX's Toolbar, as Jetifier maps it in a Gradle build.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends androidx.appcompat.widget.Toolbar {
  public Toolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
