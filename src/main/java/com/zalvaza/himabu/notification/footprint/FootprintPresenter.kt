/*
 * Declares an empty interface that the footprint presenter implementation satisfies.
 */
package com.zalvaza.himabu.notification.footprint

interface FootprintPresenter {
}
