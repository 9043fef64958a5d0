/*
 * Lets the user pick a launcher icon from a fixed list of seven, each shown with an apply button.
 * Applying enables that icon's component through LauncherIconManager, but only for VIP users.
 * Others get a VIP alert, and on opening the screen they are switched to the normal icon. After an
 * apply, a three second progress dialog runs before the list rebinds, and the rebind re-reads
 * which icon is enabled.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.LauncherIconManager
import com.zalvaza.himabu.util.LauncherIconManager.LauncherIcon
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.activity_recycler_view.recyclerView
import kotlinx.android.synthetic.main.item_app_icon_setting.*

class AppIconSettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recycler_view)
        setTitle(R.string.app_icon_title)

        val user = this.account.currentUser
        // A null user counts as not VIP, because null == true is false.
        val hasRightToChange = user?.vip == true
        if (!hasRightToChange) {
            // Non-VIP users are put back on AppIconNormal on every open, even when the first row
            // shows the Japan icon.
            LauncherIconManager.enableComponent(baseContext, LauncherIcon.AppIconNormal.componentName)
        }

        val adapter = BindingAdapter { AppIconItemHolder(imageLoader, ::onAppIconApplyClick) }
        // Only the first row depends on server type: JP servers show the Japan variant, and all
        // others show the normal icon.
        val firstIcon = when (config.serverType) {
            HimabuConfig.ServerType.JP -> LauncherIcon.AppIconNormalJapan
            else -> LauncherIcon.AppIconNormal
        }
        adapter.setItems(
            listOf(
                firstIcon,
                LauncherIcon.AppIconVip1,
                LauncherIcon.AppIconVip2,
                LauncherIcon.AppIconVip3,
                LauncherIcon.AppIconVip4,
                LauncherIcon.AppIconVip5,
                LauncherIcon.AppIconVip6
            )
        )
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            addItemDecoration(GridSpacingDecoration(R.color.divider, 1f))
            this.adapter = adapter
        }
    }

    private fun onAppIconApplyClick(iconValue: LauncherIcon) {
        val user = this.account.currentUser
        val hasRightToChange = user?.vip == true
        // VIP status is checked again at click time against the current user, not the value read
        // in onCreate.
        if (hasRightToChange) {
            LauncherIconManager.enableComponent(baseContext, iconValue.componentName)

            progressDialogManager.showMessageRes(R.string.common_applying)
            // After 3000 ms the dialog is dismissed and every row rebinds, so each button reflects
            // the enabled state read at that moment.
            recyclerView.postDelayed({
                progressDialogManager.dismissDialog()
                recyclerView.adapter?.notifyDataSetChanged()
            }, 3000)
        } else {
            dialogs.showVipAlert(R.string.vip_alert_feature_description_change_app_icon, navigator)
        }
    }

    // One row holder type serves every icon. The click callback comes from the activity, so the
    // VIP check and the apply logic live in one place.
    class AppIconItemHolder(
        private val imageLoader: DefaultImageLoader, private val onApplyClick: (LauncherIcon) -> Unit
    ) : ItemBinding<LauncherIcon>(R.layout.item_app_icon_setting) {
        override fun bindItem(item: LauncherIcon) {
            imageLoader.loadResource(imageIcon, item.iconResId)
            textName.text = resources.getString(item.labelResId)
            // The applied icon's button shows the applied label and is disabled, so the apply
            // action can only target other icons.
            val isApplied = LauncherIconManager.isComponentEnabled(context, item.componentName)
            buttonApply.text = buttonApply.resources.getString(
                if (isApplied) R.string.common_applied else R.string.common_apply
            )
            buttonApply.isEnabled = !isApplied
        }

        override fun matches(item: Any): Boolean = item is LauncherIcon

        override fun onAttach() {
            // The click is wired once when the holder attaches, not on each bind.
            bindClick(buttonApply, onApplyClick)
        }
    }

    companion object
}
