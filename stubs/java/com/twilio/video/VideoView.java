// Stand-in for Twilio Video's com.twilio.video.VideoView (native SDK, cannot run here): the project
// uses it only as a view type, so it is a plain SurfaceView that shows nothing.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoView extends SurfaceView {
  public VideoView(Context context) {
    super(context);
  }

  public VideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
