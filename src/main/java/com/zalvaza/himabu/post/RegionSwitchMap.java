/*
 * Holds three separate tables for RegionSettings.Region, each mapping JP to 1 and THAI to 2 by
 * ordinal, with any other region left at 0.
 */
package com.zalvaza.himabu.post;

import com.zalvaza.himabu.RegionSettings;

public final class RegionSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$RegionSettings$Region = new int[RegionSettings.Region.values().length];
	/**
	 * Final but not initialized here, so the static block must assign it, which it does after
	 * filling the first table.
	 */
	public static final int[] $SwitchMap$com$zalvaza$himabu$RegionSettings$Region$;
	public static final int[] $SwitchMap$com$zalvaza$himabu$RegionSettings$Region$$;

	static {
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region[RegionSettings.Region.JP.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region[RegionSettings.Region.THAI.ordinal()] = 2;
		// Each table is its own array with identical contents, so a lookup through one field never
		// depends on the others.
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region$ = new int[RegionSettings.Region.values().length];
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region$[RegionSettings.Region.JP.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region$[RegionSettings.Region.THAI.ordinal()] = 2;
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region$$ = new int[RegionSettings.Region.values().length];
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region$$[RegionSettings.Region.JP.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$RegionSettings$Region$$[RegionSettings.Region.THAI.ordinal()] = 2;
	}
}
