/*
 * Maps BottomSheetMenuDialog.ActionType ordinals for the profile menu: PROFILE_BLOCK is 1,
 * PROFILE_REPORT is 2, and any other action, such as the post actions, reads 0.
 */
package com.zalvaza.himabu.profile.activity;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

public final class ProfileMenuSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_BLOCK.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_REPORT.ordinal()] = 2;
	}
}
