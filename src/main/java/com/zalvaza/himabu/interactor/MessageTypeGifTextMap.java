/*
 * Holds two independent tables keyed by Message.Type ordinal, one for each switch: the first
 * separates GIF (1) from STICKER (2), and the second separates TEXT (1), IMAGE (2) and
 * ETERNAL_IMAGE (3).
 */
package com.zalvaza.himabu.interactor;

import com.zalvaza.himabu.model.realm.Message;

/**
 * Switch lookup tables for message types.
 */
public final class MessageTypeGifTextMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type = new int[Message.Type.values().length];
    /**
     * Declared without an initializer; the static block assigns it before filling its entries, so
     * it is set by the time class initialization ends.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type$;

    static {
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.GIF.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type[Message.Type.STICKER.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type$ = new int[Message.Type.values().length];
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type$[Message.Type.TEXT.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type$[Message.Type.IMAGE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$realm$Message$Type$[Message.Type.ETERNAL_IMAGE.ordinal()] = 3;
    }
}
