package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when a chat screen was opened. Carries no payload; only its type is meaningful.
 */
class ChatOpenedEvent
