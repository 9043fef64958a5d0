/*
 * Builds profile display text: gender labels, nicknames with a trailing badge image, and a status
 * line made from prefecture, school type and grade. Badge choice goes from a title lookup to a VIP
 * fallback and then into one shared span builder, where resource id 0 means no badge. The status
 * line shows the prefecture only when it is forced, or when the user is VIP or has at least 300
 * followers. runIfJoined puts a join prompt in front of a group action.
 */
package com.zalvaza.himabu.format

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.text.SpannableString
import android.text.style.ImageSpan
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import jp.bralevio.android.utils.view.getTintedDrawable

/**
 * 性別 -> テキスト変換
 */
fun Gender.toText(resources: Resources): String {
  // The when has no else and covers every Gender value, so adding a value requires a new case
  // here.
  return resources.getString(when (this) {
    Gender.NONE -> R.string.common_no_select
    Gender.MALE -> R.string.gender_male
    Gender.FEMALE -> R.string.gender_female
  })
}

@DrawableRes
private fun titleBadgeResId(title: String?): Int{
  // An unrecognized or null title gives 0, which callers treat as no title badge.
  return when (title) {
    "admin" -> R.drawable.img_badge_admin
    "official" -> R.drawable.img_badge_official
    "pr" -> R.drawable.img_badge_pr
    else -> 0
  }
}
@DrawableRes
private fun userBadgeResId(user: User): Int {
  return when {
    // A title badge outranks VIP, so an admin who is also VIP shows only the admin badge.
    titleBadgeResId(user.title) != 0 -> titleBadgeResId(user.title)
    user.vip -> R.drawable.img_badge_vip
    else -> 0
  }
}
@DrawableRes
private fun friendBadgeResId(friend: Friend): Int {
  return when {
    titleBadgeResId(friend.title) != 0 -> titleBadgeResId(friend.title)
    friend.vip -> R.drawable.img_badge_vip
    else -> 0
  }
}

fun User.nameAndBadge(context: Context): SpannableString {
  return buildBadgedName(context, nickname, userBadgeResId(this))
}

fun Friend.nameAndBadge(context: Context): SpannableString {
  return buildBadgedName(context, nickname, friendBadgeResId(this))
}

private fun buildBadgedName(context: Context, name: String?, @DrawableRes badge: Int): SpannableString {
  // A null nickname yields an empty span even when a badge was chosen.
  if (name == null) return SpannableString("")
  if (badge != 0) {
    // The image span covers only the last of the two spaces, leaving one space as a gap: "Aki"
    // becomes length 5 and the span covers index 4 to 5.
    val nameWithWhiteSpace = "$name  " // to place badge image
    val nameAndBadge = SpannableString(nameWithWhiteSpace)
    val drawableTinted = context.getTintedDrawable(badge)
    // ImageSpan draws within the drawable's bounds, so they are set to its natural size.
    drawableTinted.setBounds(0, 0, drawableTinted.intrinsicWidth, drawableTinted.intrinsicHeight)
    nameAndBadge.setSpan(ImageSpan(drawableTinted, ImageSpan.ALIGN_BASELINE), nameWithWhiteSpace.length - 1, nameWithWhiteSpace.length, 0)
    return nameAndBadge
  } else {
    return SpannableString(name)
  }
}

fun buildUserStatus(
    resources: Resources,
    user: User?,
    schoolSystem: SchoolTypeConfig,
    schoolType: SchoolType,
    schoolGrade: SchoolGrade,
    prefecture: String?,
    forceAutoPrefecture: Boolean = false
): String {
  // 都道府県
  val canShowPrefecture = forceAutoPrefecture || (user != null && (user.vip || user.followersCount >= 300))
  // Both names exist only when filterNotNone() returns a value; otherwise both are null and count
  // as empty below.
  val schoolTypeName = schoolType.filterNotNone()?.run { resources.getString(nameResId()) }
  val schoolTypeStudentName = schoolType.filterNotNone()?.run { resources.getString(studentNameResId()) }
  val schoolClassName = schoolSystem.getSchoolLabel(resources, schoolType, schoolGrade)
  // Example: a user with 300 followers, a prefecture, a school type and an empty class label takes
  // the second inner branch and shows prefecture plus student name.
  return when {
    // 強制表示、VIP、またはフォロワー300人以上
    canShowPrefecture && !prefecture.isNullOrBlank() -> when {
      // 都道府県+学校種・学年
      !schoolTypeName.isNullOrEmpty() && !schoolClassName.isNullOrEmpty() -> {
        resources.getString(R.string.common_user_status_with_prefecture_and_school_type_and_school_year, prefecture, schoolTypeName, schoolClassName)
      }
      // 都道府県+学籍
      !schoolTypeName.isNullOrEmpty() && schoolClassName.isNullOrEmpty() -> {
        resources.getString(R.string.common_user_status_with_prefecture_and_school_type, prefecture, schoolTypeStudentName)
      }
      // 都道府県
      schoolTypeName.isNullOrEmpty() && schoolClassName.isNullOrEmpty() -> {
        // Prefecture alone; if only the class label were set, the following else shows the
        // no-selection text instead.
        prefecture
      }
      else -> resources.getString(R.string.common_no_select)
    }
    // 一般
    else -> when {
      !schoolTypeName.isNullOrEmpty() && !schoolClassName.isNullOrEmpty() -> {
        resources.getString(R.string.common_user_status_with_school_type_and_school_year, schoolTypeName, schoolClassName)
      }
      // This checks the student name rather than the type name, and both are null under the same
      // condition.
      !schoolTypeStudentName.isNullOrEmpty() && schoolClassName.isNullOrEmpty() -> {
        schoolTypeStudentName
      }
      else -> resources.getString(R.string.common_no_select)
    }
  }
}

// 参加済みなら f、未参加なら参加を促すダイアログを出し、参加ボタンで f2
fun runIfJoined(context: Context, group: Group, f: () -> Unit, f2: () -> Unit) {
  // When not joined, f never runs; f2 runs only on the positive button, and the negative button
  // just closes the dialog.
  if (!group.isJoined) {
    AlertDialog.Builder(context)
      .setMessage(R.string.group_join_need)
      .setNegativeButton(R.string.group_join_not_now, null)
      .setPositiveButton(R.string.common_join, DialogInterface.OnClickListener { _, _ ->
        f2()
      })
      .show()
  } else {
    f()
  }
}
