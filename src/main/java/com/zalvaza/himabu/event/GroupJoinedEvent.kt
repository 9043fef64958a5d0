package com.zalvaza.himabu.event

/**
 * Has no fields, so it cannot identify which group was joined.
 */
class GroupJoinedEvent
