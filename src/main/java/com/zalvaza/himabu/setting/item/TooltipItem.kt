/*
 * Shows the app version and a speech-bubble tip next to an alpaca view, cycling through
 * prefs.botTextList. A Runnable posted on the root view swaps the tip and plays the ear animation
 * every five seconds. Tapping the alpaca swaps the tip at once and restarts that five-second wait.
 * reset removes the pending callback, which ends the cycle.
 */
package com.zalvaza.himabu.setting.item

import app.imageloader.drawable.TipDrawable
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.common.custom.AlpacaView
import com.zalvaza.himabu.setting.item.base.AccountAwareView
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.lazyNone

class TooltipItem(
    private val prefs: AppPreferences,
    private val device: DeviceInfo
) : AccountAwareView() {

    private val tooltipTexts by lazyNone { prefs.botTextList }
    /**
     * The index starts at -1 so the first nextTip call lands on 0. It lives on the item, not the
     * view, so a rebuilt view continues from the last tip shown.
     */
    private var tipIndex = -1
    private var tipRunnable: Runnable? = null
    private var rootView: View? = null

    @SuppressLint("SetTextI18n")
    override fun createView(context: Context, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_setting_tooltip, parent, false)

        // バージョン
        val textVersion = view.findViewById<TextView>(R.id.textVersion)
        textVersion.text = "Himabu v" + device.versionName + ".0"

        // 吹き出しTIP
        val textTip = view.findViewById<TextView>(R.id.textTip)
        fun nextTip(): String {
            // With an empty list, no text is shown and the index is left untouched.
            if (tooltipTexts.isEmpty()) return ""
            // The index is incremented first and then wrapped. With three tips it goes 0, 1, 2;
            // the next step gives 3, which exceeds 2, so it resets to 0.
            if (++tipIndex > tooltipTexts.size - 1) tipIndex = 0
            return tooltipTexts[tipIndex]
        }
        textTip.text = nextTip()

        // （吹き出し）TIP
        val viewTip = view.findViewById<View>(R.id.viewTip)

        rootView = view
        viewTip.background = TipDrawable(
            view.getColor(R.color.surface_high),
            TipDrawable.Position.Bottom,
            view.dpToPx(12f)
        )

        // アルパカアニメーション
        val alpacaView = view.findViewById<AlpacaView>(R.id.viewAlpaca)
        alpacaView.setOnClickListener {
            alpacaView.playEarAnimation()
            textTip.text = nextTip()
            // 手動でTIP差し替え時は、次の自動差し替え時刻を5秒後に
            view.removeCallbacks(tipRunnable)
            view.postDelayed(tipRunnable, 5 * 1000L)
        }
        tipRunnable = Runnable {
            textTip.text = nextTip()
            alpacaView.playEarAnimation()
            // The runnable reposts itself, so the cycle keeps going until reset removes it.
            view.postDelayed(tipRunnable, 5 * 1000L)
        }
        view.postDelayed(tipRunnable, 5 * 1000L)

        return view
    }

    override fun reset() {
        super.reset()
        rootView?.removeCallbacks(tipRunnable)
        tipRunnable = null
    }
}
