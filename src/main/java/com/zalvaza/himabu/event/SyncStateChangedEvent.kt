package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when the local chat room list was synced with the server. Carries no payload; only its type is meaningful.
 */
class SyncStateChangedEvent
