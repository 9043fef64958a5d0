/*
 * Wraps a single non-null Group in one read-only property.
 */
package com.zalvaza.himabu.event

import com.zalvaza.himabu.model.Group

class GroupHolder(val group: Group)
