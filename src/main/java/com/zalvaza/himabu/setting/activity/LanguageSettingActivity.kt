/*
 * Lets the user pick the app language from a radio list and apply it from the toolbar.
 * selectedLanguage holds the pending choice: it starts as the current language and changes on each
 * row click. Both the row binder, to check a radio button, and the apply menu item read it. The
 * apply item is enabled only while the choice differs from the current language. Clicking it
 * passes the choice to applySupportLanguage.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.clicks
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base2.BaseActivity
import app.qr.util.LocaleManager
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.ItemBinding

class LanguageSettingActivity : BaseActivity() {

  /**
   * This starting value lasts only until onCreate replaces it with the current language.
   */
  private var selectedLanguage: LocaleManager.SupportLanguage = LocaleManager.SupportLanguage.AUTO
  /**
   * Stays null until onCreateOptionsMenu runs, so the safe call in dispatchUpdateSubmitMenuState
   * skips updates made before the menu exists.
   */
  private var applyMenuItem: MenuItem? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_recycler_view)
    setTitle(R.string.setting_language)

    selectedLanguage = currentSupportLanguage()

    val recyclerView = findViewById<RecyclerView>(ViewIdResources.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    recyclerView.setHasFixedSize(true)
    recyclerView.addItemDecoration(GridSpacingDecoration(R.color.divider, 1f))

    // The selection lambda reads selectedLanguage at bind time and does not capture a value, so a
    // rebind after a click shows the new choice.
    val adapter = BindingAdapter { LanguageViewHolder(::onLanguageClick) { it == selectedLanguage } }
    // THAI is offered only on the Thai server. Elsewhere takeIf yields null and the list has four
    // entries.
    val items = listOfNotNull(
        LocaleManager.SupportLanguage.AUTO,
        LocaleManager.SupportLanguage.ENGLISH,
        LocaleManager.SupportLanguage.JAPANESE,
        LocaleManager.SupportLanguage.THAI.takeIf { config.serverType == HimabuConfig.ServerType.THAI },
        LocaleManager.SupportLanguage.SIMPLIFIED_CHINESE
    )
    adapter.items = items
    recyclerView.adapter = adapter
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)

    menu.add(R.string.common_apply).apply {
      setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
      // selectedLanguage is read when the item is clicked, not when the menu is built.
      clicks().subscribe {
        applySupportLanguage(selectedLanguage)
      }
      applyMenuItem = this
    }

    // Sets the starting enabled state. Before any change the choice equals the current language,
    // so the item starts disabled.
    dispatchUpdateSubmitMenuState()

    return true
  }

  private fun onLanguageClick(language: LocaleManager.SupportLanguage) {
    selectedLanguage = language
    val recyclerView = findViewById<RecyclerView>(ViewIdResources.recyclerView)
    // The whole list is rebound so that both the old and the new radio button update.
    recyclerView.adapter?.notifyDataSetChanged()
    dispatchUpdateSubmitMenuState()
  }

  private fun dispatchUpdateSubmitMenuState() {
    // For example, with ENGLISH current, tapping JAPANESE enables the item and tapping ENGLISH
    // again disables it.
    applyMenuItem?.isEnabled = selectedLanguage != currentSupportLanguage()
  }

  private class LanguageViewHolder(
      private val onItemClick: (LocaleManager.SupportLanguage) -> Unit,
      private val isItemSelected: (LocaleManager.SupportLanguage) -> Boolean
  ) : ItemBinding<LocaleManager.SupportLanguage>(R.layout.item_radio_button) {

    override fun matches(item: Any) = item is LocaleManager.SupportLanguage

    override fun bindItem(item: LocaleManager.SupportLanguage) {
      val locale = item.locale
      val radioButton = itemView.findViewById<RadioButton>(ViewIdResources.radioButton)
      radioButton.setChecked(isItemSelected(item))
      // A language whose locale is null shows the common_auto string. Any other language shows its
      // name in that language itself, so a Japanese locale displays 日本語.
      radioButton.text = locale?.getDisplayLanguage(locale) ?: radioButton.resources.getString(R.string.common_auto)
    }

    override fun onAttach() {
      // bindClick wires the row's itemView to onItemClick, which reports that row's language to
      // onLanguageClick.
      itemView.bindClick(onItemClick)
    }
  }
}
