/*
 * Wraps one Android Intent so it travels as a single object.
 */
package com.zalvaza.himabu.event

import android.content.Intent

class IntentHolder(val intent: Intent)
