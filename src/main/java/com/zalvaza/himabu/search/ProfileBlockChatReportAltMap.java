/*
 * Maps BottomSheetMenuDialog.ActionType ordinals to switch case numbers: PROFILE_BLOCK is 1,
 * PROFILE_CHAT 2 and PROFILE_REPORT 3. Every other action type, VIP_MANAGEMENT among them, reads
 * 0.
 */
package com.zalvaza.himabu.search;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

/**
 * Switch lookup table for profile menu actions.
 */
public final class ProfileBlockChatReportAltMap {
    /**
     * One slot per ActionType constant, so any ordinal used as an index is in range.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_BLOCK.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_CHAT.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_REPORT.ordinal()] = 3;
    }
}
