/*
 * Maps each FloatCallView.CallType to a case number by ordinal (VOICE 1, VIDEO_TWILIO 2,
 * VIDEO_WEBRTC 3), set once at class initialization; unlisted types read 0.
 */
package com.zalvaza.himabu.call.customview;

public final class CallModeSwitchMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$call$customview$CallControlView$CallMode = new int[FloatCallView.CallType.values().length];

    static{
        $SwitchMap$com$zalvaza$himabu$call$customview$CallControlView$CallMode[FloatCallView.CallType.VOICE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$call$customview$CallControlView$CallMode[FloatCallView.CallType.VIDEO_TWILIO.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$call$customview$CallControlView$CallMode[FloatCallView.CallType.VIDEO_WEBRTC.ordinal()] = 3;
    }

}
