/*
 * Maps the VIP entries of BottomSheetMenuDialog.ActionType to switch cases by ordinal:
 * VIP_MANAGEMENT is 1 and VIP_STRUCTURE is 2.
 */
package com.zalvaza.himabu.vip;

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog;

/**
 * Switch lookup table for VIP menu actions.
 */
public final class VipActionSwitchMap {
    /**
     * The profile actions and every other unlisted type stay 0, so a switch on them takes no case.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType = new int[BottomSheetMenuDialog.ActionType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.VIP_MANAGEMENT.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$common$dialog$BottomSheetMenuDialog$ActionType[BottomSheetMenuDialog.ActionType.VIP_STRUCTURE.ordinal()] = 2;
    }
}
