/*
 * Holds two ordinal-indexed tables over CallState, built once at class initialization, that turn a
 * state into a case number for branching.
 */
package com.zalvaza.himabu.call.activity;

import com.zalvaza.himabu.call.CallInfo.CallState;

public final class CallStateSwitchMap {
    /**
     * Covers only CONNECTED, JOINED and IDLE as 1 to 3; INCOMING, OUTGOING, JOINING and any other
     * state read 0.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$voip$session$CallState = new int[CallState.values().length];
    public static final int[] $SwitchMap$com$zalvaza$himabu$voip$session$CallState$;

    static{
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState[CallState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState[CallState.JOINED.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState[CallState.IDLE.ordinal()] = 3;
        // The second table numbers six states in order from INCOMING 1 through IDLE 6, so a state
        // like JOINING gives 3 here but 0 above.
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$ = new int[CallState.values().length];
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$[CallState.INCOMING.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$[CallState.OUTGOING.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$[CallState.JOINING.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$[CallState.CONNECTED.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$[CallState.JOINED.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$voip$session$CallState$[CallState.IDLE.ordinal()] = 6;
    }

}
