/*
 * Maps ListChangeAnimator.ListEditAction ordinals to case numbers, Add to 1 and Remove to 2, while
 * other constants keep the int default 0.
 */
package com.zalvaza.himabu.call.animation;

public final class ListEditActionSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$call$animation$ListChangeAnimator$ListEditAction = new int[ListChangeAnimator.ListEditAction.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$call$animation$ListChangeAnimator$ListEditAction[ListChangeAnimator.ListEditAction.Add.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$call$animation$ListChangeAnimator$ListEditAction[ListChangeAnimator.ListEditAction.Remove.ordinal()] = 2;
	}
}
