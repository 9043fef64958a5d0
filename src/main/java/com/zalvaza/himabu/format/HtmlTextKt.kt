/*
 * Converts HTML markup strings to styled or plain text, and checks a word against stored ban
 * words, announcing any match through EventBus.
 */
package com.zalvaza.himabu.format

import android.os.Build
import android.text.Html
import android.text.Spanned
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.event.WordMeaning
import com.zalvaza.himabu.model.realm.BanWord
import io.realm.RealmObject

/**
 * HTML을 적용한 String
 */
fun String.toHtml(): String {
  return this.toHtmlSpanned().toString()
}

/**
 * HTML을 적용한 Spanned 돌려주기
 */
fun String.toHtmlSpanned(): Spanned {
  // API 24 and up needs an explicit mode, and FROM_HTML_MODE_LEGACY keeps the old one-argument
  // call's blank lines between block elements.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
  } else {
    @Suppress("DEPRECATION")
    Html.fromHtml(this)
  }
}

/**
 * @return 단어가 BAN 단어일 경우 true를 출력한다.
 */
fun String.isBanWord(dataStore: RealmStore<RealmObject>, meaning: String?, type: BanWord.Type = BanWord.Type.GENERAL): Boolean {
  // Only the first match is used, and the stored word is posted with the meaning, not the receiver
  // string.
  val word = dataStore.findBanWords(this, type).firstOrNull()?.word

  if (word != null) {
    de.greenrobot.event.EventBus.getDefault().post(WordMeaning(word, meaning))
    return true
  }
  return false
}
