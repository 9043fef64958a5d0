/*
 * Gives a switch over BottomSheetMenuDialog.ActionType a label table in which only
 * CHAT_GROUP_MEMBER_REMOVE maps to 1, so every other action reads 0 and matches no labelled case.
 */
package com.zalvaza.himabu.chat.fragment;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

// Lookup table from menu action ordinals to switch case labels.
public final class ChatActionTypeMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_MEMBER_REMOVE.ordinal()] = 1;
    }
}
