/*
 * Maps CallInfo.CallState ordinals to case numbers, JOINING 1, OUTGOING 2 and INCOMING 3, while
 * constants not set here read 0.
 */
package com.zalvaza.himabu.call;

/**
 * Switch map for {@link CallInfo.CallState}.
 */
public final class MembershipStateSwitchMap {
	/**
	 * Sized by CallInfo.CallState.values(), so each constant of that enum has a slot and any
	 * ordinal lookup stays in range.
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState = new int[CallInfo.CallState.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState[CallInfo.CallState.JOINING.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState[CallInfo.CallState.OUTGOING.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState[CallInfo.CallState.INCOMING.ordinal()] = 3;
	}
}
