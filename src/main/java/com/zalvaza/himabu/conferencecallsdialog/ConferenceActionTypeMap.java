/*
 * Maps BottomSheetMenuDialog.ActionType ordinals to labels 1 through 4 for one switch over
 * conference menu actions, filled once when the class initialises.
 */
package com.zalvaza.himabu.conferencecallsdialog;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

// Lookup table from menu action ordinals to switch case labels.
public final class ConferenceActionTypeMap {
    /**
     * Sized from values().length, so any action's ordinal indexes in range; actions not assigned
     * below, such as CHAT_GROUP_MEMBER_REMOVE, keep the default 0.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CONFERENCE_INFO_REPORT.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CONFERENCE_INFO_BLOCK.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CONFERENCE_INFO_DETAIL.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.REMOVE_AD.ordinal()] = 4;
    }
}
