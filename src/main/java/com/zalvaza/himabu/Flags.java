/*
 * Holds one shared Boolean switch, always false for every reader.
 */
package com.zalvaza.himabu;

public final class Flags {

    public static final Boolean enabled = false;

}
