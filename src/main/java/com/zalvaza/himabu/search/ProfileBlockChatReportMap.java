/*
 * Assigns the same numbers as ProfileBlockChatReportAltMap: PROFILE_BLOCK 1, PROFILE_CHAT 2 and
 * PROFILE_REPORT 3, keyed by ActionType ordinal. The two arrays are separate objects, so each
 * switch reads its own table.
 */
package com.zalvaza.himabu.search;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

/**
 * Switch lookup table for profile menu actions.
 */
public final class ProfileBlockChatReportMap {
    /**
     * Action types that are not listed keep 0 and match no case.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_BLOCK.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_CHAT.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.PROFILE_REPORT.ordinal()] = 3;
    }
}
