package com.zalvaza.himabu.chataccess;

/**
 * Case numbers 1 to 3 by RestrictionReason ordinal; a reason added to the enum reads 0 until
 * listed here.
 */
public final class RestrictionReasonSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason = new int[ChatAccess.RestrictionReason.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason[ChatAccess.RestrictionReason.NEED_MUTUAL_FOLLOW.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason[ChatAccess.RestrictionReason.GENERATION_GAP_NOT_ALLOWED.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$chataccess$ChatAccess$RestrictionReason[ChatAccess.RestrictionReason.NEED_ID_CARD_VERIFIED.ordinal()] = 3;
	}
}
