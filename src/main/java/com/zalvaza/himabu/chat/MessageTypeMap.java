/*
 * Maps each Message.Type to a small case number for a switch, held in an int array indexed by the
 * constant's ordinal and filled once when the class initializes. STICKER through INDIVIDUAL_CALL
 * get 1 through 8 in the order listed; any type not listed keeps the array default of 0 and so
 * matches no case.
 */
package com.zalvaza.himabu.chat;

import com.zalvaza.himabu.model.realm.Message;

/**
 * Switch lookup table mapping message type ordinals to case indices.
 */
public final class MessageTypeMap {
    /**
     * Sized from values().length, so every Message.Type ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type = new int[Message.Type.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.STICKER.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.GIF.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.TEXT.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.SCREENSHOT.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.IMAGE.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.ETERNAL_IMAGE.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.CALL.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.INDIVIDUAL_CALL.ordinal()] = 8;
    }
}
