/*
 * Turns a ServerError constant, looked up by its ordinal, into a case number: Custom is 1,
 * SchoolInfoChange is 2, every other constant is 0.
 */
package com.zalvaza.himabu.base2;

import com.zalvaza.himabu.api.error.ServerError;

public final class ServerErrorSwitchMap {
	public static final int[] $SwitchMap$com$zalvaza$himabu$api$error$ServerError = new int[ServerError.values().length];

	static {
		$SwitchMap$com$zalvaza$himabu$api$error$ServerError[ServerError.Custom.ordinal()] = 1;
		$SwitchMap$com$zalvaza$himabu$api$error$ServerError[ServerError.SchoolInfoChange.ordinal()] = 2;
	}
}
