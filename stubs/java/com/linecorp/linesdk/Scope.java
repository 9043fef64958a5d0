// Stand-in for the LINE SDK's com.linecorp.linesdk.Scope (not served by any Maven registry).
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }
}
