/*
 * Three ordinal-indexed tables used to branch on chat enums: message types, verification
 * requirements and bottom-sheet menu actions. Each array is sized by its enum's values().length
 * and filled in the static block when the class is first initialized. A constant left unlisted
 * keeps the default 0, which falls to whatever default handling the caller has.
 */
package com.zalvaza.himabu.chat.activity;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;
import com.zalvaza.himabu.model.realm.Message;

public final class ChatSwitchMap {
    /**
     * Built at its declaration, ahead of the static block. IMAGE and ETERNAL_IMAGE get separate
     * numbers (2 and 3), so callers can treat them apart.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type = new int[Message.Type.values().length];
    public static final int[] $SwitchMap$com$zalvaza$himabu$chat$activity$ChatActivity$VerificationRequirement;
    public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType;

    static{
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.TEXT.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.IMAGE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.ETERNAL_IMAGE.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.GIF.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.STICKER.ordinal()] = 5;
        // Only IdCardCheckRequired (1) and PhoneNumberCheck (2) are numbered; any further
        // VerificationRequirement constant reads 0.
        $SwitchMap$com$zalvaza$himabu$chat$activity$ChatActivity$VerificationRequirement = new int[ChatActivity.VerificationRequirement.values().length];
        $SwitchMap$com$zalvaza$himabu$chat$activity$ChatActivity$VerificationRequirement[ChatActivity.VerificationRequirement.IdCardCheckRequired.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$chat$activity$ChatActivity$VerificationRequirement[ChatActivity.VerificationRequirement.PhoneNumberCheck.ordinal()] = 2;
        // Numbers eleven CHAT_ menu actions from 1 to 11 in the order written, one-to-one and
        // without gaps. An action not listed, such as one added later to ActionType, reads 0. For
        // example, CHAT_REPORT gives 4 while CHAT_GROUP_REPORT gives 10.
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_INVITE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_EDIT.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_EDIT.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_REPORT.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_BLOCK.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_LEAVE.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_LEAVE.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_DELETE.ordinal()] = 8;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_INVITE.ordinal()] = 9;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_REPORT.ordinal()] = 10;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.CHAT_GROUP_MEMBER.ordinal()] = 11;
    }

}
