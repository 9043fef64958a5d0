/*
 * Picks out only SchoolType.NONE, mapped to 1 by ordinal; every other school type reads 0 and
 * takes no case.
 */
package com.zalvaza.himabu.search;

import com.zalvaza.himabu.model.SchoolType;

/**
 * Switch lookup table for school types.
 */
public final class SearchSchoolTypeMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolType = new int[SchoolType.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.NONE.ordinal()] = 1;
    }
}
