/*
 * Maps each ConfirmDialog.Answer ordinal to a small case number: YES gives 1, NO gives 2, and any
 * other constant stays 0.
 */
package com.zalvaza.himabu.base;

public final class ConfirmAnswerSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$base$ConfirmDialog$Answer = new int[ConfirmDialog.Answer.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$base$ConfirmDialog$Answer[ConfirmDialog.Answer.YES.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$base$ConfirmDialog$Answer[ConfirmDialog.Answer.NO.ordinal()] = 2;
	}
}
