package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when a chat room was opened. Carries no payload; only its type is meaningful.
 */
class ChatRoomOpenedEvent
