/*
 * Only ConfirmDialog.Answer.YES from the base package gets case 1 in this ordinal-indexed table;
 * any other answer reads 0 and matches no case.
 */
package com.zalvaza.himabu.util;

/**
 * Switch lookup table for confirmation answers.
 */
public final class ConfirmResultSwitchMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$confirm$ConfirmDialog$Answer = new int[com.zalvaza.himabu.base.ConfirmDialog.Answer.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$confirm$ConfirmDialog$Answer[com.zalvaza.himabu.base.ConfirmDialog.Answer.YES.ordinal()] = 1;
    }
}
