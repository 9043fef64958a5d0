/*
 * Shows the user's chat rooms as a paged list, with a horizontal strip above it for a status
 * button and a row of other users, and an optional branding ad in a separate container. Pages come
 * from ChatRoomRepository through loadPage, are filtered, and go through setRooms, which adds
 * inline ads to the list only while the ad container is empty. Assigning himaUsers rebuilds the
 * horizontal strip, and showAdIfNeeded adds or removes the container ad, re-running setRooms on
 * the stored chatRooms each time. Most helpers call requireView(), so they need the fragment's
 * view to exist.
 */
package com.zalvaza.himabu.chat.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.views.AdSlotViewHolder
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.chat.activity.ChatMemberActivity
import com.zalvaza.himabu.chataccess.ChatRoomViewHolder
import com.zalvaza.himabu.navigation.TooltipHelper
import com.zalvaza.himabu.items.BannerShowMoreDelegate
import com.zalvaza.himabu.items.BannerUserViewHolder
import com.zalvaza.himabu.items.CooldownActionDelegate
import com.zalvaza.himabu.event.RefreshEvent
import com.zalvaza.himabu.himachat.HimaUserActivity
import com.zalvaza.himabu.himachat.HimaUsersDialog
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.util.SoundPlayer
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.withAds
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.ads.banner.BrandingAdLoader
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.statusBarHeight
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone as unsafeLazy
import app.core.ui.list.section.SectionBinding as SectionedList
import app.imageloader.drawable.RoundedIconDrawable
import app.qr.util.LogConfig as Logger
import app.qr.util.TimeUtils as TimeManage
import org.koin.android.ext.android.inject
import kotlin.properties.Delegates

/**
 * Supplies the list adapter, the empty-state resources and loadPage to BaseListFragment, and uses
 * its lastPageKey, finishLoading, showError, refreshData, api, prefs and accountManager.
 */
class ChatRoomFragment() : BaseListFragment() {

//region Views

    private val horizontalItemsDelegate: BindingAdapter = BindingAdapter(
        { ChatRoomViewHolder(accountManager, { chatRoom -> onProfileClick(chatRoom) }, { chatRoom -> onRoomClick(chatRoom) }, { chatRoom -> onRoomLongClick(chatRoom) }) },
        { AdSlotViewHolder(adItemLoader, false, navigator::openVip) }
    )

    /**
     * Adapter for the horizontal strip; its items come only from updateHimaStatus.
     */
    private val horizontalAdapter: BindingAdapter = BindingAdapter(
        {CooldownActionDelegate(30) { binding -> onHimaStatusClick(binding)}},
        { BannerUserViewHolder(imageLoader, { user -> onHimaUserClick(user)})},
        { BannerShowMoreDelegate { onShowMoreClick()} },
    )

    /**
     * The initializer calls getString and requireContext, so it must not be read before the
     * fragment is attached; its first read is in updateHimaStatus.
     */
    private val himaStatusItem by unsafeLazy {
        CooldownActionDelegate.CooldownItem(
            getString(R.string.chat_hima_button_text),
            RoundedIconDrawable(requireContext().getTintedDrawable(R.drawable.ic_chat_dots_outline, R.color.ic_3), 1.2f)
        )
    }

//endregion

//region Dependencies

    private val adsManager: AdManager by inject()
    private val effectSoundsManager: SoundPlayer by inject()
    private val chatInteractor: ChatRoomRepository by inject()
    private val featureMaintenanceManager: FeatureGate by inject()
    private val tooltips: TooltipHelper by inject()

//endregion

    private var chatRooms: List<ChatRoom> = emptyList()
    /**
     * Every assignment, even of an equal list, calls updateHimaStatus and resets the strip's
     * items.
     */
    private var himaUsers: List<UserWrapper> by Delegates.observable(emptyList()) { _, _, _ -> updateHimaStatus() }

//region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so RefreshEvents arrive for the
        // fragment's whole life and not just while its view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_chat_room, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the content below the status bar by its height.
        view.setPadding(0, requireContext().statusBarHeight, 0, 0)

        requireView().findViewById<TextView>(R.id.textHorizontalItemsHeader).setText(R.string.chat_hima_title)
        with(requireView().findViewById<RecyclerView>(R.id.recyclerHorizontalItems)) {
            adapter = horizontalAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            setHasFixedSize(true)

            // Each time the child at adapter position 0 (the status button) attaches, including
            // re-attachment after scrolling back, the chat tooltip is requested for it.
            addOnChildAttachStateChangeListener(object: RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    val manager = layoutManager!!
                    if (manager.getPosition(view) == 0) {
                        tooltips.show(view, TooltipHelper.Tooltip.ChatTooltip)
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {}
            })
        }

        showAdIfNeeded()
    }

    /**
     * EventBus delivers RefreshEvent posts to this method on the main thread.
     */
    fun onEventMainThread(refreshEvent: RefreshEvent) {
        refreshData(false)
    }

    /**
     * When the fragment is shown again through show/hide, the ad state is checked once more.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) showAdIfNeeded()
    }

//endregion

//region Logic

    override val adapter get() = horizontalItemsDelegate

    override val emptyIconRes get() = R.drawable.img_empty_chat_room

    override val emptyTitle get() = getString(R.string.chat_room_empty_title)

    override val emptyMessage get() = getString(R.string.chat_room_empty_description)

    private fun hasAdView(): Boolean {

        return requireView().findViewById<FrameLayout>(R.id.adContainer).childCount > 0
    }

    /**
     * SCROLL lets the collapsing toolbar scroll away and 0 pins it; the params are assigned back
     * so the layout applies the new flags.
     */
    private fun setAppBarExpanded(expanded: Boolean) {
        val appBarLayout = requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        val params = appBarLayout.layoutParams as AppBarLayout.LayoutParams
        val flags = if (expanded) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL else 0
        params.let {
            it.scrollFlags = flags
            appBarLayout.layoutParams = it
        }
    }

    /**
     * Four outcomes: ads off does nothing; an ad already shown while an interstitial is due is
     * kept; when none is due, any shown ad is removed; otherwise a new ad is requested. For
     * example, with an ad in the container and no interstitial due, the container is cleared and
     * the list gets its inline ads back.
     */
    private fun showAdIfNeeded() {
        if (!adsManager.isAdsEnabled) return
        val container = requireView().findViewById<FrameLayout>(R.id.adContainer)
        if (container.childCount > 0 && adsManager.isInterstitialDue()) return

        if (!adsManager.isInterstitialDue()) {
            if (hasAdView()) clearAdContainer()
            return
        }

        adsManager.showAdWithCallback(object : BrandingAdLoader.BrandingAdCallback {
            override fun onLoaded(adView: View) {
                setAppBarExpanded(false)
                addAdView(adView)
            }

            override fun onReplay() {
                setAppBarExpanded(false)
            }

            override fun onClose() {
                // The shown time is recorded before the container is emptied.
                adsManager.markAdShown()
                clearAdContainer()
            }

            override fun onFinish() {
                setAppBarExpanded(true)
            }

            // Only logs, and only when the logger level is at least 1; the container and the app
            // bar flags stay as they were.
            override fun onError() {
                val logger = Logger
                if (logger.level >= 1) {
                    Log.e(logger.tag, Thread.currentThread().name + " FiveBrandingAd.onError")
                }
            }

        })
    }

    private fun clearAdContainer() {
        val container = requireView().findViewById<FrameLayout>(R.id.adContainer)
        container.removeAllViews()
        // Re-setting the stored rooms switches the list back to its inline-ad form now that the
        // container is empty.
        setRooms(chatRooms)
    }

    private fun addAdView(view: View) {
        requireView().findViewById<FrameLayout>(R.id.adContainer).addView(view)
        setRooms(chatRooms)
    }

    private fun onShowMoreClick() {
        // Repeated taps go through the debouncer, so a quick double tap does not start the
        // activity twice.
        debouncer.runUnlessThrottled {
            startActivity(Intent(context, HimaUserActivity::class.java))
        }
    }

    /**
     * Builds three sections: the status button, the users, and a show-more item that is added only
     * with two or more users, e.g. one user gives no show-more item and two users give one.
     */
    private fun updateHimaStatus() {

        horizontalAdapter.setItems(
            SectionedList(
                listOf(himaStatusItem),
                himaUsers,
                if (himaUsers.size > 1) listOf(BannerShowMoreDelegate.BannerShowMoreItem()) else emptyList()
            )
        )
    }

    /**
     * Page 0 also reloads the users strip. Without a signed-in user the list is cleared and
     * loading ends without a request. The next page key is the last room's updatedAt, and an empty
     * response keeps the previous key. Page 0 replaces the list, while later pages append their
     * filtered rooms to the stored ones. finishLoading runs on both success and error through
     * doFinally.
     */
    override fun loadPage(currentPage: Int) {

        if (currentPage == 0) loadHimaUsers()

        if (accountManager.currentUser == null) {
            setRooms(emptyList())
            finishLoading()
            return
        }

        addDisposable(
            chatInteractor.fetchAllChatRooms(lastPageKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { finishLoading() }
                .subscribe({ response ->
                    prefs.lastChatRoomsLoadedTimeSeconds = TimeManage.currentSeconds()

                    val lastRoom = response.chatRooms.lastOrNull()
                    lastPageKey = lastRoom?.updatedAt ?: lastPageKey
                    setRooms(if (currentPage == 0) response.chatRooms.filter() else this.chatRooms + response.chatRooms.filter())

                }, { error ->
                    showError(error)
                })
        )
    }

    /**
     * Shadows the standard filter inside this class: it keeps group rooms and drops one-to-one
     * rooms whose friend is null, so [group, 1:1 with friend, 1:1 without friend] becomes the
     * first two.
     */
    private fun List<ChatRoom>.filter(): List<ChatRoom> {
        return this.filterNot { chatRoom ->
            !chatRoom.isGroup && chatRoom.friend == null
        }
    }

    /**
     * With isStale the list is updated locally without a request. Otherwise the server list
     * replaces it, keeping only entries with a non-null user. Request errors are ignored and leave
     * the current list in place.
     */
    private fun loadHimaUsers(isStale: Boolean = false) {
        val currentUser = accountManager.currentUser
        if (currentUser == null) {
            himaUsers = emptyList()
            return
        }
        if (isStale) {
            // Put the current user in front of the users already shown
            val currentUserWrapper = UserWrapper(user = currentUser)
            // Removes any entry with the current user's id first, so the user appears once, at the
            // front.
            val oldList = himaUsers.filter { it.user?.id != currentUser.id }
            himaUsers = listOf(currentUserWrapper) + oldList
            return
        }
        addDisposable(
            api
                .getHimaUsers(null, 10)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val onlineUsers: MutableList<UserWrapper> = ArrayList<UserWrapper>()
                    for (user in response.himaUsers) {
                        if (user.user != null) {
                            onlineUsers.add(user)
                        }
                    }
                    himaUsers = onlineUsers
                }, { })
        )
    }

    private fun onHimaStatusClick(binding: CooldownActionDelegate) {

        analytics.trackEvent("himanow_button_clicked")

        // Allows a post only when at least 30 seconds have passed since the last one, e.g. last
        // 1000 and now 1020 only restarts the cooldown animation. The time is saved before the
        // request, so a failed request still blocks posting for 30 seconds.
        val timePassed = TimeManage.currentSeconds() >= prefs.lastHimaNowPostedTimeSeconds + 30

        if (timePassed) {
            prefs.lastHimaNowPostedTimeSeconds = TimeManage.currentSeconds()
            // The loading state is switched back to content by doFinally, on both success and
            // failure.
            binding.showLoading()
            addDisposable(
                api.turnOnHima()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally { binding.showContent() }
                    .subscribe({
                        effectSoundsManager.play(SoundPlayer.SoundEffect.Hima)
                        binding.startCooldownAnimation()
                        // Puts the current user at the front of the strip locally instead of
                        // fetching the list again.
                        loadHimaUsers(true)
                    }, { })
            )
        } else {
            val logger = Logger
            if (logger.level >= 2) {
                val tag = logger.tag + "." + logger.tagFor(this)
                Log.d(tag, Thread.currentThread().name + " post hima now too often, restart countdown")
            }
            binding.startCooldownAnimation()
        }
    }

    private fun onHimaUserClick(user: UserWrapper) {
        // indexOf compares with equals; a user missing from the current list opens no dialog.
        val position = himaUsers.indexOf(user)
        if (position != -1) {
            HimaUsersDialog.newInstance(himaUsers, position).show(childFragmentManager, "hima users")
        }
    }

    private fun onRoomClick(chatRoom: ChatRoom) {
        openChat(chatRoom.id)
    }

    private fun onProfileClick(chatRoom: ChatRoom) {
        // Group rooms open the member screen; other rooms open the friend's profile, and nothing
        // happens when friend is null.
        if (chatRoom.isGroup) {
            ChatMemberActivity.start(requireContext(), chatRoom, false, false)
        } else chatRoom.friend?.let { navigator.openProfile(it.id) }
    }

    private fun onRoomLongClick(chatRoom: ChatRoom) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.chat_room_delete_alert)
        builder.setNegativeButton(R.string.common_cancel, null)
        // Deletion runs only after the user confirms.
        builder.setPositiveButton(R.string.common_delete) { _, _ -> deleteRoom(chatRoom.id) }
        builder.show()
    }

    private fun deleteRoom(roomId: Long) {
        checkFeatureMaintenance {
            addDisposable(
                chatInteractor.removeChatRoom(roomId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // Reloads the list from the first page after a successful delete.
                        refreshData(false)
                    }, { error ->
                        showError(error)
                    })
            )
        }
    }

    /**
     * The stored list has no ad entries, so later calls from the ad code can decide again whether
     * to add inline ads.
     */
    private fun setRooms(chatRooms: List<ChatRoom>) {
        adapter.setItems(
        if (hasAdView()) chatRooms else chatRooms.withAds(adsManager))

        this.chatRooms = chatRooms
    }

    private fun openChat(chatRoomId: Long) {
        checkFeatureMaintenance {
            ChatActivity.start(requireContext(), chatRoomId)
        }
    }

    /**
     * The chat feature gate decides whether the action runs; both opening and deleting a room pass
     * through it.
     */
    private fun checkFeatureMaintenance(doIfEnabled: () -> Unit) {
        featureMaintenanceManager.runIfEnabled(requireContext(), FeatureGate.Feature.Chat, doIfEnabled)
    }

//endregion
}
