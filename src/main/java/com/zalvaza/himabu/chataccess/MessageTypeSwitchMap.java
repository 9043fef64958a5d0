/*
 * Gives each listed Message.Type constant a case number by its ordinal, from IMAGE as 1 through
 * TEXT as 8, so a lookup such as map[type.ordinal()] picks one branch per type.
 */
package com.zalvaza.himabu.chataccess;

import com.zalvaza.himabu.model.realm.Message;

public final class MessageTypeSwitchMap {
	/**
	 * The length equals the number of Message.Type constants, so every ordinal is in range, and
	 * any type not assigned below reads 0.
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type = new int[Message.Type.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.IMAGE.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.ETERNAL_IMAGE.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.CALL.ordinal()] = 3;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.INDIVIDUAL_CALL.ordinal()] = 4;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.SCREENSHOT.ordinal()] = 5;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.GIF.ordinal()] = 6;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.STICKER.ordinal()] = 7;
		$SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.TEXT.ordinal()] = 8;
	}
}
