/*
 * Empty class with no fields; only its type carries any meaning.
 */
package com.zalvaza.himabu.event

class BareEvent
