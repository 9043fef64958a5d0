/*
 * Pairs a non-null word with a meaning that may be null.
 */
package com.zalvaza.himabu.event

class WordMeaning(val word: String, val meaning: String?)
