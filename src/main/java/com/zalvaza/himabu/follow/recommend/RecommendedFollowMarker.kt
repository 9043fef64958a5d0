package com.zalvaza.himabu.follow.recommend

/**
 * Marker interface without members.
 */

interface RecommendedFollowMarker
