/*
 * Gives SchoolType constants switch case numbers through an array indexed by ordinal, filled once
 * when the class initializes. NONE through NEET take 1 to 9 in the listed order, so
 * TECHNICAL_COLLEGE is 7 here; a constant left out reads 0 and matches no case.
 */
package com.zalvaza.himabu.format;

import com.zalvaza.himabu.model.SchoolType;

/**
 * Switch lookup table for school types.
 */
public final class SchoolTypeMap {
    /**
     * The length follows SchoolType.values(), so adding a constant widens the table, and its entry
     * stays 0 until it is assigned.
     */
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolType = new int[SchoolType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.NONE.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.JUNIOR_HIGH_SCHOOL.ordinal()] = 2;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.HIGH_SCHOOL.ordinal()] = 3;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.UNIVERSITY.ordinal()] = 4;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.COLLEGE.ordinal()] = 5;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.JUNIOR_COLLEGE.ordinal()] = 6;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.TECHNICAL_COLLEGE.ordinal()] = 7;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.FAILED_ENTRANCE_EXAM.ordinal()] = 8;
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.NEET.ordinal()] = 9;
    }
}
