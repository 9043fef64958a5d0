package jp.bralevio.android.ads.banner

/**
 * Interface of ad item.
 */
interface AdItem
