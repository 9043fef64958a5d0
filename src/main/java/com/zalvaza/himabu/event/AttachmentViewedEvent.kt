package com.zalvaza.himabu.event

/**
 * Posted on the EventBus when a chat attachment (image) was opened. Carries no payload; only its type is meaningful.
 */
class AttachmentViewedEvent
