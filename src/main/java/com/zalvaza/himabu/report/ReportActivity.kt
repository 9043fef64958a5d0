/*
 * Lets a user report a post, user, chat room or group, picking a category, adding free text and
 * attaching up to four photos. onCreate reads the target and a numeric report type from Intent
 * extras as JSON and closes the screen when anything required is missing. bindViews and
 * bindCategory then fill the header, and the photo slots track the shared imagePaths list. The
 * Send menu item runs send, which picks the API call by report type, then uploads any photos
 * against the returned report id, posts an IntValue event and finishes with RESULT_OK.
 */
package com.zalvaza.himabu.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.api.response.ReportInAppResponse
import com.zalvaza.himabu.event.IntValue
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.interactor.ReportImageUploader
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.addMenuItem
import com.zalvaza.himabu.util.loadUserAvatar
import com.zalvaza.himabu.util.loadUserAvatar
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.hideKeyboard
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import jp.bralevio.android.utils.view.lazyNone as unsafeLazy
import app.imageloader.ignoreResult as autoDispose
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderDrawable
import app.imageloader.drawable.RoundedIconDrawable
import de.greenrobot.event.EventBus
import org.koin.android.ext.android.inject

class ReportActivity : BaseActivity() {
    companion object {
        /**
         * Only builds the post variant: type 444 with the post and reporting user serialized to
         * JSON under the same keys onCreate reads back.
         */
        fun createIntent(context: Context, post: Post, user: User): Intent {
            return Intent(context, ReportActivity::class.java)
                .putExtra("type", 444)
                .putExtra("post", post.toJson())
                .putExtra("user", user.toJson())
        }
    }

    /**
     * Koin resolves these lazily on first access, so nothing is created until a photo is picked or
     * an upload starts.
     */
    private val deviceLazy by inject<DeviceInfo>()
    private val fileStoreLazy by inject<FileManager>()
    private val schoolSystemLazy by inject<SchoolTypeConfig>()

    private val reportInteractorLazy by inject<ReportImageUploader>()
    /**
     * Paths of attached photos in slot order. Items are only appended after an empty slot is
     * tapped, so the list never grows past the four slots.
     */
    private var imagePaths: List<String> = emptyList()
    /**
     * Built on first access. That happens in bindViews, after setContentView, so the findViewById
     * lookups succeed.
     */
    private val imageViews by unsafeLazy {
        listOf(
            findViewById<ImageView>(R.id.image1),
            findViewById<ImageView>(R.id.image2),
            findViewById<ImageView>(R.id.image3),
            findViewById<ImageView>(R.id.image4)
        )
    }

    /**
     * The default shown before the user picks anything, so a report sent untouched carries id 6.
     */
    private var category: ReportCategory = ReportCategory.AGE_FABRICATION

    /**
     * The enum order is the popup order, while id is the server value. For example, choosing
     * JOB_POST, fifth in the list, sends categoryId 2.
     */
    private enum class ReportCategory(val id: Long, val textRes: Int) {
        AGE_FABRICATION(id = 6, textRes = R.string.report_category_age_fabrication),
        UNPLEASANT_CONTENT(id = 0, textRes = R.string.report_category_unpleasant_content),
        SPAM_CONTENT(id = 1, textRes = R.string.report_category_spam_content),
        LEADING_TO_OTHER_SITES(id = 3, textRes = R.string.report_category_leading_to_other_sites),
        JOB_POST(id = 2, textRes = R.string.report_category_job_post),
        DATING_PURPOSE(id = 7, textRes = R.string.report_category_dating_purpose),
        IMPERSONATION(id = 4, textRes = R.string.report_category_impersonation),
        OTHER(id = 5, textRes = R.string.report_category_other)
    }

    /**
     * Read from the EditText each time, so send gets whatever is typed at the moment of sending.
     */
    private val detailText: String
        get() {
            val editText = findViewById<EditText>(R.id.detail)
            return editText.text.toString()
        }

    private fun bindCategory() {
        val textView = findViewById<TextView>(R.id.textCategory)
        textView.text = getString(category.textRes)

        findViewById<TextView>(R.id.textCategory).setOnThrottledClickListener(::onCategoryClick)
    }

    /**
     * Type codes used in this screen: 111 user, 222 chat room, 333 group, 444 post, judging by the
     * header title each one selects.
     */
    private var reportType: Int? = null
    private var user: User? = null
    private var chatRoom: ChatRoom? = null
    private var group: Group? = null
    private var post: Post? = null

    private fun bindViews() {
        // Every slot gets a rounded border and a tap handler bound to its index. deleteImage
        // decides whether that tap removes a photo or adds one.
        imageViews.forEachIndexed { i, image ->
            image.background = BorderDrawable(resources, R.color.surface_contrast, R.color.divider, strokeWidth = 1f, cornerRadius = 5f)
            image.setOnThrottledClickListener { deleteImage(i) }
        }
        // Every type except 333 shows the reported user's name, avatar and coloured school status.
        // Groups show their topic and cover instead.
        if (reportType != 333) {
            user?.let { user ->
                findViewById<TextView>(R.id.name).text = user.nameAndBadge(this)

                imageLoader.loadUserAvatar(findViewById(R.id.icon), user)

                findViewById<TextView>(R.id.textStatus).text =
                    buildUserStatus(
                        resources,
                        account.currentUser,
                        schoolSystemLazy,
                        user.schoolType(),
                        user.schoolGrade(),
                        user.prefecture
                    )

                findViewById<TextView>(R.id.textStatus).setTextColor(user.schoolType().getColor(this))
            }
        } else {
            group?.let { group ->
                findViewById<TextView>(R.id.name).text = group.topic

                // コミュニティの場合はカバー画像を表示する
                imageLoader.loadUserAvatar(findViewById(R.id.icon), group.coverImageThumbnail)

                // コミュニティの場合は在籍情報を表示しない
                findViewById<TextView>(R.id.textStatus).visibility = View.GONE
            }
        }
        // Each branch sets the header and fills the body text from the biography, group
        // description or post text, hiding the view when that text is null or empty. An unknown
        // type leaves the layout defaults.
        when (reportType) {
            111 -> {
                findViewById<TextView>(R.id.headerTitle).text = getString(R.string.report_title_user)

                when {
                    user?.biography.isNullOrEmpty() -> findViewById<TextView>(R.id.text).visibility = View.GONE
                    else -> findViewById<TextView>(R.id.text).text = user?.biography
                }
            }

            222 -> {
                findViewById<TextView>(R.id.headerTitle).text = getString(R.string.report_title_chat_room)

                when {
                    user?.biography.isNullOrEmpty() -> findViewById<TextView>(R.id.text).visibility = View.GONE
                    else -> findViewById<TextView>(R.id.text).text = user?.biography
                }
            }

            333 -> {
                findViewById<TextView>(R.id.headerTitle).text = getString(R.string.report_title_group)

                when {
                    group?.description.isNullOrEmpty() -> findViewById<TextView>(R.id.text).visibility = View.GONE
                    else -> findViewById<TextView>(R.id.text).text = group?.description
                }
            }

            444 -> {
                findViewById<TextView>(R.id.headerTitle).text = getString(R.string.report_title_post)

                when {
                    post?.text.isNullOrEmpty() -> findViewById<TextView>(R.id.text).visibility = View.GONE
                    else -> findViewById<TextView>(R.id.text).text = post?.text
                }
            }
        }
    }

    /**
     * The selection is stored in category only when an item is tapped. Dismissing the popup keeps
     * the previous choice and label.
     */
    private fun onCategoryClick() {
        val categories = ReportCategory.values()
        PopupMenu(this, findViewById(R.id.textCategory)).apply {
            categories.forEach { item ->
                val itemTitle = getString(item.textRes)
                menu.addMenuItem(itemTitle) {
                    findViewById<TextView>(R.id.textCategory).text = itemTitle
                    category = item
                }
            }

            show()
        }
    }

    private fun send() {
        // Every branch sends the user id as the reported or opponent id, so without a user nothing
        // is sent.
        val user = this.user ?: return

        var imageType: String? = null
        var id: Long? = null
        var observable: Single<ReportInAppResponse>? = null
        // Captured once, so the later stream callbacks agree on whether a progress dialog was
        // opened, even if imagePaths changes mid-send.
        val requestUploadImage = imagePaths.isNotEmpty()

        if (requestUploadImage) {
            // The photo count is passed to the progress dialog, and each item the upload stream
            // emits advances it by one step.
            progressDialogManager.showTitledProgressRes(
                R.string.report_sending_image,
                imagePaths.size
            )
        }

        when (reportType) {
            111 -> {
                imageType = "users"
                id = user.id
                observable = api.reportUser(
                    userId = user.id, achievedTargetId = category.id, reason = detailText
                )
            }

            222 -> {
                imageType = "chat_rooms"
                // The elvis return leaves send silently when the matching target is absent.
                // onCreate already closes the screen in that case.
                id = chatRoom?.id ?: return
                observable = api.reportChatRoom(
                    chatRoomId = chatRoom!!.id,
                    categoryId = category.id,
                    reason = detailText,
                    opponentId = user.id
                )
            }

            333 -> {
                imageType = "groups"
                id = group?.id ?: return
                observable = api.reportGroup(
                    groupId = group!!.id,
                    categoryId = category.id,
                    reason = detailText,
                    opponentId = user.id
                )
            }

            444 -> {
                imageType = "posts"
                id = post?.id ?: return
                observable = api.reportPost(
                    postId = post!!.id,
                    categoryId = category.id,
                    reason = detailText,
                    opponentId = user.id
                )
            }

            else -> finish()
        }

        // observable stays null only in the else branch, so the request chain runs just for the
        // four known types.
        observable?.apply {
            addDisposable(
                doOnSuccess {
                    this@ReportActivity.hideKeyboard()
                }.toObservable()
                    .filter {
                        // The upload step runs only when the server returned a report id and
                        // photos are attached. Otherwise the stream completes empty and goes
                        // straight to the completion handler.
                        it.reportId != null && requestUploadImage
                    }.flatMap {
                        // The imageType and id set in the branch above decide which resource the
                        // photos are attached to.
                        reportInteractorLazy.uploadReportImages(
                            imageType!!, id!!, it.reportId!!, imagePaths
                        )
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            if (requestUploadImage) {
                                // Called once per upload emission. With no photos this handler is
                                // never reached, because the filter drops the single response.
                                progressDialogManager.incrementProgress()
                            }
                        },
                        {
                            // On any failure, in the report request or in an upload, the progress
                            // dialog closes and the screen stays open so the user can retry.
                            if (requestUploadImage) {
                                progressDialogManager.dismissDialog()
                            }
                            RxAlertDialog(
                                context = this@ReportActivity,
                                titleRes = 0,
                                messageRes = R.string.error_try_again,
                                positiveRes = R.string.common_got_it,
                                negativeRes = 0
                            ).toSingle().subscribe({}, {})
                        },
                        {
                            if (requestUploadImage) {
                                progressDialogManager.dismissDialog()
                            }

                            // Listeners receive the report type as an IntValue. Any type other
                            // than 222, 333 or 444 is mapped to 111.
                            reportType?.let { type ->
                                EventBus.getDefault().post(
                                    IntValue(
                                        when (type) {
                                            222 -> 222
                                            333 -> 333
                                            444 -> 444
                                            else -> 111
                                        }
                                    )
                                )
                            }

                            // コミュニティを通報した場合はローカルのブロックリストに追加する
                            if (reportType == 333) {
                                // Stored in preferences, so the reported group is kept in the
                                // local block list beyond this screen.
                                prefs.localGroupBlockList += group!!.id
                            }
                            // The original intent, extras included, is passed back as the result
                            // data.
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_inapp)
        setTitle(R.string.report)

        // The extras are parsed before any binding, because bindViews, bindCategory and send all
        // read these fields.
        if (intent.hasExtra("type")) {
            reportType = intent.extras!!.getInt("type")
        }
        if (intent.hasExtra("user")) {
            val user = intent.extras!!.getString("user")!!
            this.user = JsonParser.fromJson(user, User::class.java)
        }
        if (intent.hasExtra("chat_room")) {
            val chatRoom = intent.extras!!.getString("chat_room")!!
            this.chatRoom = JsonParser.fromJson(chatRoom, ChatRoom::class.java)
        }
        if (intent.hasExtra("group")) {
            val group = intent.extras!!.getString("group")!!
            this.group = JsonParser.fromJson(group, Group::class.java)
        }
        if (intent.hasExtra("post")) {
            val post = intent.extras!!.getString("post")!!
            this.post = JsonParser.fromJson(post, Post::class.java)
        }

        // A user is required for every type. Each type other than 111 also needs its own target:
        // 222 a chat room, 333 a group, 444 a post.
        if (reportType == null || user == null) {
            finish()
            return
        } else {
            if (reportType == 222 && chatRoom == null) {
                finish()
                return
            } else if (reportType == 333 && group == null) {
                finish()
                return
            } else if (reportType == 444 && post == null) {
                finish()
                return
            }
        }

        bindViews()
        bindCategory()
        loadImages()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Sending is started only from this options menu item.
        menu.addMenuItem(getString(R.string.common_send), 2, ::send)
        return super.onCreateOptionsMenu(menu)
    }

    private fun loadImages() {
        // Every slot is reset to the camera icon first, so a slot freed by a deletion goes back to
        // showing the add prompt.
        imageViews.forEach {
            it.setImageDrawable(
                RoundedIconDrawable(
                    getTintedDrawable(R.drawable.ic_camera, R.color.ic_blue), strokePadding = 1.6f
                )
            )
        }

        // Paths are drawn into slots by index. With two photos, slots 0 and 1 show them and slots
        // 2 and 3 keep the icon.
        for (i in 0 until imagePaths.size) {
            val imageView = imageViews[i]

            imageLoader.loadUrlRounded(
                imageView,
                imagePaths[i],
                dpToPx(5f),
                null,
                width = imageView.layoutParams.width,
                height = imageView.layoutParams.height
            )
        }
    }

    /**
     * Kept only while the camera is open, so onActivityResult can pass the result to it. Cleared
     * when the result comes back.
     */
    private var mediaChooser: ImagePicker? = null

    private fun pickMedia() {
        PermissionHelper.requestPermissions(this, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) { accepted ->
            if (!accepted) return@requestPermissions

            // The picker calls onMediaFilePathsGot once the camera returns a result.
            val picker = ImagePicker(this, deviceLazy, fileStoreLazy, ::onMediaFilePathsGot)
            picker.launchCamera(null, null)
            mediaChooser = picker
        }
    }

    private fun deleteImage(position: Int) {
        val size = imagePaths.size
        // A tap on an empty slot adds a photo instead of deleting one. With two photos, slots 2
        // and 3 open the camera, while slots 0 and 1 ask for confirmation.
        if (position < 0 || size <= position) {
            pickMedia()
            return
        }
        RxAlertDialog(
            context = this,
            titleRes = 0,
            messageRes = R.string.report_delete_image_alert,
            positiveRes = R.string.common_delete,
            negativeRes = R.string.common_cancel
        ).toSingle().filter { it }
            .subscribe(
                {
                    // Removes the first entry equal to that path, then redraws every slot so later
                    // photos move down one position.
                    imagePaths -= imagePaths[position]
                    loadImages()
                },
                {}
            ).autoDispose()
    }

    private fun onMediaFilePathsGot(pickResult: ImagePicker.PickResult) {
        mediaChooser = null
        // Only the first returned path is used. An empty result leaves the list unchanged.
        val image = pickResult.imagePaths.firstOrNull() ?: return
        imagePaths += image
        loadImages()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded while a picker is pending. Without this forwarding
        // the captured photo would never be delivered.
        mediaChooser?.onActivityResult(requestCode, resultCode, data)
    }
}
