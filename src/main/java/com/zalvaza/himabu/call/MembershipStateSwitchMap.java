package com.zalvaza.himabu.call;

/**
 * Switch map for {@link CallSession.MembershipState}.
 */
public final class MembershipStateSwitchMap {
	/**
	 * Sized by values().length, so a newly added MembershipState is still a valid index; it reads
	 * 0 and takes the default branch.
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState = new int[CallSession.MembershipState.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState[CallSession.MembershipState.JOINING.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState[CallSession.MembershipState.OUTGOING.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$call$CallSession$MembershipState[CallSession.MembershipState.INCOMING.ordinal()] = 3;
	}
}
