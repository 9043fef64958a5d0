package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when an image message was sent in a chat. Carries no payload; only its type is meaningful.
 */
class ChatImageSentEvent
