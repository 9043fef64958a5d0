/*
 * Wraps one NotificationType value in a single read-only property.
 */
package com.zalvaza.himabu.event

import com.zalvaza.himabu.fcm.NotificationType

class TypeHolder(val type: NotificationType)
