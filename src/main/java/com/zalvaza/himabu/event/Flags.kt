/*
 * Holds two read-only booleans; second defaults to false when it is omitted.
 */
package com.zalvaza.himabu.event

class Flags(val first: Boolean, val second: Boolean = false)
