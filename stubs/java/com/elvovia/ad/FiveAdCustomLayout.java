// Stand-in for the Five ad SDK's com.elvovia.ad.FiveAdCustomLayout (an ad network that cannot run here).
// An empty view; no ad ever fills it: loadAdAsync reports ErrorCode.NO_AD to the listener on the main
// thread.
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String slotId;
    private final int width;
    private FiveAdListener listener;

    public FiveAdCustomLayout(Context context, String slotId, int width) {
        super(context);
        this.slotId = slotId;
        this.width = width;
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAsync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FiveAdListener current = listener;
                if (current != null) {
                    current.onFiveAdError(FiveAdCustomLayout.this, FiveAdListener.ErrorCode.NO_AD);
                }
            }
        });
    }
}
