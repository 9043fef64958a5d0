/*
 * Gives each Gender a switch case number by ordinal: NONE is 1, MALE 2 and FEMALE 3, and any other
 * constant keeps the default 0.
 */
package com.zalvaza.himabu.format;

import com.zalvaza.himabu.model.Gender;

/**
 * Switch lookup table for genders.
 */
public final class GenderSwitchMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$Gender = new int[Gender.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$model$Gender[Gender.NONE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$Gender[Gender.MALE.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$Gender[Gender.FEMALE.ordinal()] = 3;
    }
}
