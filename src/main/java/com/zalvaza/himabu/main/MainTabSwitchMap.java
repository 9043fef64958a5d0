/*
 * Maps MainActivity.Tab ordinals to case numbers, NEWS to 1 and ID_CARD_CHECK to 2, with any other
 * tab reading 0.
 */
package com.zalvaza.himabu.main;

public final class MainTabSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$main$MainActivity$Tab = new int[MainActivity.Tab.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$main$MainActivity$Tab[MainActivity.Tab.NEWS.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$main$MainActivity$Tab[MainActivity.Tab.ID_CARD_CHECK.ordinal()] = 2;
	}
}
