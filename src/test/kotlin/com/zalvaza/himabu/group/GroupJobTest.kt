package com.zalvaza.himabu.group

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.main.MainActivity
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubserver.StubGroup
import stubserver.StubUser

/** What the group job tests share: users and groups on the stub server, and the group screens' taps. */
abstract class GroupJobTest : AppTest() {

    fun user(nickname: String): StubUser = server.createAccount(nickname, "device-$nickname").first

    /** A new account signed in on this device, changed by [configure] first; the home screen starts (and reads it). */
    fun signIn(nickname: String, configure: StubUser.() -> Unit = {}): MainActivity {
        val (me, token) = server.createAccount(nickname, "this-device")
        me.configure()
        get<AccountManager>().login(me.id, token)
        return launch(MainActivity::class.java).also { awaitUntil { get<AccountManager>().currentUser?.nickname == nickname } }
    }

    val me: StubUser get() = server.users.getValue(get<AccountManager>().currentUser!!.id)

    fun group(owner: StubUser, topic: String, configure: StubGroup.() -> Unit = {}): StubGroup =
        server.createGroup(owner.id, topic).apply(configure)

    /** The group's page as Navigator.openGroup, a push or a link opens it, once the group has loaded. */
    fun openGroup(group: StubGroup): GroupActivity =
        Robolectric.buildActivity(GroupActivity::class.java, GroupActivity.createIntent(RuntimeEnvironment.getApplication(), group.id))
            .setup().get().also { activity -> awaitUntil { activity.findViewById<TextView>(R.id.textGroupTitle).text == group.topic } }

    /** The texts on screen under [root]. */
    fun shownTexts(root: View): List<String> = views(root)
        .filter { it is TextView && it.isShown && it.getGlobalVisibleRect(Rect()) }.map { (it as TextView).text.toString() }

    fun awaitText(root: () -> View, text: String) = try {
        awaitUntil { shownTexts(root()).any { text in it } }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" not shown; on screen: ${shownTexts(root())}")
    }

    /** The view on screen under [root] whose text is [text] (or starts with it), its app bars collapsed and lists scrolled down until one shows it. */
    fun shownView(root: View, text: String, exact: Boolean = true): View {
        val matches = { v: View -> v is TextView && v.isShown && v.getGlobalVisibleRect(Rect()) && v.text.toString().let { if (exact) it == text else it.startsWith(text) } }
        try {
            awaitUntil {
                views(root).any(matches).also { found ->
                    if (!found) {
                        views(root).filterIsInstance<AppBarLayout>().forEach { it.setExpanded(false, false) }
                        views(root).filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 3) }
                    }
                }
            }
        } catch (e: IllegalStateException) {
            awaitText({ root }, text)
        }
        return views(root).first(matches)
    }

    /** Taps what a finger on [text] would reach: the nearest clickable view around it. */
    fun tapText(root: View, text: String, exact: Boolean = true) {
        tap(onScreen {
            var view = shownView(root, text, exact)
            while (!view.isClickable && view.parent is View) view = view.parent as View
            view
        })
    }

    /** The list row (a RecyclerView's child) showing [text]. */
    fun rowOf(root: View, text: String): View {
        var view = shownView(root, text)
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** Picks the row titled [title] of the bottom sheet menu [activity] shows. */
    fun pickAction(activity: FragmentActivity, title: Int) {
        val sheet = (activity.supportFragmentManager.fragments + activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
            .filterIsInstance<BottomSheetMenuDialog>().last()
        idleFor(600)
        tapText((sheet as DialogFragment).dialog!!.window!!.decorView, activity.getString(title))
    }

    /** The group page's "more" menu, then its row titled [title]. */
    fun groupMenu(activity: GroupActivity, title: Int) {
        tapMenuItem(activity, R.string.menu_more)
        pickAction(activity, title)
    }

    /** Waits until the app starts a [type] screen and returns the intent it started it with. */
    fun awaitStarted(type: Class<*>): android.content.Intent {
        var found: android.content.Intent? = null
        awaitUntil {
            generateSequence { org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { if (it.component?.className == type.name) found = it }
            found != null
        }
        return found!!
    }

    /** Answers the latest alert dialog with its positive button. */
    fun confirm() {
        idleFor(600)
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            else -> click((dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        }
    }

    /** Lets a pager's page change run: a device draws frames, and drawing is what moves the pager's scroll. */
    fun drawFramesFor(root: View, millis: Long) = repeat((millis / 20).toInt()) {
        root.draw(Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        idleFor(20)
    }
}
