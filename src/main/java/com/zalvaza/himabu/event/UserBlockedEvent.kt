package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when the current user blocked another user. Carries no payload; only its type is meaningful.
 */
class UserBlockedEvent
