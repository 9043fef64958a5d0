/*
 * Three tables for profile attributes, indexed by ordinal: Gender marks only MALE as 1, and
 * SchoolType and SchoolGrade mark only NONE as 1, so every other constant reads 0.
 */
package com.zalvaza.himabu.profile.activity;

import com.zalvaza.himabu.model.Gender;
import com.zalvaza.himabu.model.SchoolGrade;
import com.zalvaza.himabu.model.SchoolType;

public final class ProfileAttributeSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$model$Gender = new int[Gender.values().length];
	public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolType;
	public static final int[] $SwitchMap$com$zalvaza$himabu$model$SchoolGrade;

	static {
		$SwitchMap$com$zalvaza$himabu$model$Gender[Gender.MALE.ordinal()] = 1;
		// The SchoolType and SchoolGrade arrays are blank finals created here in the static block,
		// each sized to its own enum.
		$SwitchMap$com$zalvaza$himabu$model$SchoolType = new int[SchoolType.values().length];
		$SwitchMap$com$zalvaza$himabu$model$SchoolType[SchoolType.NONE.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$model$SchoolGrade = new int[SchoolGrade.values().length];
		$SwitchMap$com$zalvaza$himabu$model$SchoolGrade[SchoolGrade.NONE.ordinal()] = 1;
	}
}
