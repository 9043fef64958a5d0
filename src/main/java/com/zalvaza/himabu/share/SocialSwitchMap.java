/*
 * Two ordinal-indexed tables over SnsApp, filled once at class initialization, turning a share
 * target into a case number.
 */
package com.zalvaza.himabu.share;

public final class SocialSwitchMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$share$ShareTarget = new int[SnsApp.values().length];
    public static final int[] $SwitchMap$com$zalvaza$himabu$share$ShareTarget$;

    static{
        $SwitchMap$com$zalvaza$himabu$share$ShareTarget[SnsApp.TWITTER.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$share$ShareTarget[SnsApp.LINE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$share$ShareTarget[SnsApp.INSTAGRAM.ordinal()] = 3;
        // The second table numbers only TWITTER as 1, so LINE and INSTAGRAM, which get 2 and 3 in
        // the first table, read 0 here.
        $SwitchMap$com$zalvaza$himabu$share$ShareTarget$ = new int[SnsApp.values().length];
        $SwitchMap$com$zalvaza$himabu$share$ShareTarget$[SnsApp.TWITTER.ordinal()] = 1;
    }

}
