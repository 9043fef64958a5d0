/*
 * Wraps an already built ad view so it can be passed wherever an AdItem is expected.
 */
package jp.bralevio.android.ads.banner

import android.view.View

class AdViewHolder(val adView: View) : AdItem
