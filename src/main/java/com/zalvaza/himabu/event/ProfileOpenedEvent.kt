package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when a user profile was opened. Carries no payload; only its type is meaningful.
 */
class ProfileOpenedEvent
