/*
 * Maps ChatEntryManager.ChatEntryRestriction ordinals to case numbers: NEED_MUTUAL_FOLLOW 1,
 * GENERATION_GAP_NOT_ALLOWED 2, NEED_ID_CARD_VERIFIED 3.
 */
package com.zalvaza.himabu.chataccess;

public final class RestrictionReasonSwitchMap {
	/**
	 * Indexed by ChatEntryRestriction ordinals; slots for constants not assigned below read 0.
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason = new int[ChatEntryManager.ChatEntryRestriction.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason[ChatEntryManager.ChatEntryRestriction.NEED_MUTUAL_FOLLOW.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason[ChatEntryManager.ChatEntryRestriction.GENERATION_GAP_NOT_ALLOWED.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason[ChatEntryManager.ChatEntryRestriction.NEED_ID_CARD_VERIFIED.ordinal()] = 3;
	}
}
