/*
 * Pairs each sns with its server key and its package name.
 */
package com.zalvaza.himabu.share

enum class SnsApp(val key: String, val packageName: String) {
	TWITTER("twitter", "com.twitter.android"),
	LINE("line", "jp.naver.line.android"),
	INSTAGRAM("instagram", "com.instagram.android")
}
