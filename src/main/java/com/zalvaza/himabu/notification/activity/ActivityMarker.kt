package com.zalvaza.himabu.notification.activity

/**
 * Marker interface without members.
 * */
interface ActivityMarker
