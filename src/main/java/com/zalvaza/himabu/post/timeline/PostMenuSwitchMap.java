/*
 * Maps BottomSheetMenuDialog.ActionType ordinals to case numbers 1 to 9 for the post menu: block,
 * report, chat, share, copy, remove, group member ban, add moderator and pin.
 */
package com.zalvaza.himabu.post.timeline;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

public final class PostMenuSwitchMap {
	/**
	 * One slot per ActionType constant; constants outside this list, such as the profile actions
	 * numbered in ProfileMenuSwitchMap, keep 0 here.
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

	static {
		// Case numbers follow assignment order, not enum order: POST_BLOCK reads 1 whatever its
		// ordinal is.
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_BLOCK.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_REPORT.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_CHAT.ordinal()] = 3;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_SHARE.ordinal()] = 4;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_COPY.ordinal()] = 5;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_REMOVE.ordinal()] = 6;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.GROUP_MEMBER_BAN.ordinal()] = 7;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.GROUP_MEMBER_ADD_MODERATOR.ordinal()] = 8;
		$SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.POST_PIN.ordinal()] = 9;
	}
}
