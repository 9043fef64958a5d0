/*
 * Maps SoundSettingActivity.Ringtone ordinals to switch case numbers: only Notif is set, to 1, and
 * any other Ringtone constant reads 0 and matches no case.
 */
package com.zalvaza.himabu.setting.activity;

/**
 * Switch lookup table for sound setting kinds.
 */
public final class SoundSettingNotifMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$setting$activity$SoundSettingActivity$SoundKind = new int[SoundSettingActivity.Ringtone.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$setting$activity$SoundSettingActivity$SoundKind[SoundSettingActivity.Ringtone.Notif.ordinal()] = 1;
    }
}
