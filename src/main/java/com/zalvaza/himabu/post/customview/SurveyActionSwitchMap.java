/*
 * Keeps two tables for PostCreateSurveyView.ButtonAction, each mapping only ADD to 1 by ordinal,
 * so every other action reads 0.
 */
package com.zalvaza.himabu.post.customview;

public final class SurveyActionSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$post$customview$PostCreateSurveyView$SurveyAction = new int[PostCreateSurveyView.ButtonAction.values().length];
	/**
	 * A blank final assigned in the static block, after the first table is already filled, and
	 * sized to ButtonAction.values().
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$post$customview$PostCreateSurveyView$SurveyAction$;

	static {
		$SwitchMap$com$zalvaza$himabu$post$customview$PostCreateSurveyView$SurveyAction[PostCreateSurveyView.ButtonAction.ADD.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$post$customview$PostCreateSurveyView$SurveyAction$ = new int[PostCreateSurveyView.ButtonAction.values().length];
		$SwitchMap$com$zalvaza$himabu$post$customview$PostCreateSurveyView$SurveyAction$[PostCreateSurveyView.ButtonAction.ADD.ordinal()] = 1;
	}
}
