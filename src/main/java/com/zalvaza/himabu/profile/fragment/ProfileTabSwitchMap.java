/*
 * Keeps two tables for ProfileFragment.Tab, both giving TIMELINE 1, REVIEWS 2 and GROUPS 3 by
 * ordinal, while FOLLOWINGS and FOLLOWERS get swapped numbers between them.
 */
package com.zalvaza.himabu.profile.fragment;

public final class ProfileTabSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab = new int[ProfileFragment.Tab.values().length];
	public static final int[] $SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$;

	static {
		// Tabs not assigned in this block read 0.
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab[ProfileFragment.Tab.TIMELINE.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab[ProfileFragment.Tab.REVIEWS.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab[ProfileFragment.Tab.GROUPS.ordinal()] = 3;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab[ProfileFragment.Tab.FOLLOWINGS.ordinal()] = 4;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab[ProfileFragment.Tab.FOLLOWERS.ordinal()] = 5;
		// The second table differs from the first: here FOLLOWERS is 4 and FOLLOWINGS is 5, so
		// FOLLOWERS reads 5 from the first field but 4 from this one, and each caller must read
		// the table whose numbers match its own cases.
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$ = new int[ProfileFragment.Tab.values().length];
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$[ProfileFragment.Tab.TIMELINE.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$[ProfileFragment.Tab.REVIEWS.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$[ProfileFragment.Tab.GROUPS.ordinal()] = 3;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$[ProfileFragment.Tab.FOLLOWERS.ordinal()] = 4;
		$SwitchMap$com$zalvaza$himabu$profile$fragment$ProfileFragment$Tab$[ProfileFragment.Tab.FOLLOWINGS.ordinal()] = 5;
	}
}
