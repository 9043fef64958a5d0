/*
 * Shows a bottom-sheet picker of users to mention in a reply, above a header for the author of the
 * post being replied to. newInstance packs the reply author, the candidate users and the
 * preselected users into arguments as JSON strings. onCreate parses them back into fields, which
 * onViewCreated then reads. The list adapter writes each new selection into selectedMentionUsers,
 * and on dismissal that latest list goes to the host activity if it implements SelectionListener.
 */
package com.zalvaza.himabu.post.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.userselect.UserSelectAdapter
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.lazyNone
import kotlinx.android.synthetic.main.dialog_post_mention_users.*
import org.koin.android.ext.android.inject

class PostMentionUsersDialog : BaseFragment() {

    companion object {

        /**
         * Callers must use this factory, since onCreate force-unwraps all three argument strings
         * and throws if any key is absent.
         */
        fun newInstance(
            replyPostUser: User,
            mentionUsers: List<User>,
            selectedMentionUsers: List<User>
        ): PostMentionUsersDialog {

            val args = Bundle()
            args.putString("reply_post_user", JsonParser.toJson(replyPostUser))
            args.putString("mention_users", JsonParser.toJson(mentionUsers))
            args.putString("selected_mention_users", JsonParser.toJson(selectedMentionUsers))

            val fragment = PostMentionUsersDialog()
            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var replyPostUser: User

    private lateinit var mentionUsers: List<User>

    /**
     * Starts as the preselected list and is replaced wholesale by each adapter callback, so it
     * holds the selection reported on dismissal.
     */
    private lateinit var selectedMentionUsers: List<User>


    /**
     * The host activity implements this; the dialog finds it by casting activity, so a host that
     * does not implement it gets no result.
     */
    interface SelectionListener {
        fun onMentionUsersSelected(users: List<User>)
    }

    override val styleRes = R.style.BottomSheetDialogCorner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments!!

        replyPostUser = JsonParser.fromJson(args.getString("reply_post_user")!!, User::class.java)

        // Lists are read back as Array<User> because a Class token cannot carry a List's element
        // type, then copied into a List.
        val mentionUsers = JsonParser.fromJson(
            args.getString("mention_users")!!,
            Array<User>::class.java
        )
        this.mentionUsers = mentionUsers.toList()

        val selectedMentionUsers = JsonParser.fromJson(
            args.getString("selected_mention_users")!!,
            Array<User>::class.java
        )
        this.selectedMentionUsers = selectedMentionUsers.toList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_post_mention_users, container)
    }

    /**
     * Reports the selection however the dialog closes; if nothing was toggled, the preselected
     * users come back unchanged.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        (activity as? SelectionListener)?.onMentionUsersSelected(selectedMentionUsers)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header row is display-only, so its checkbox is hidden.
        checkbox.visibility = View.GONE

        bindPostUser()

        // The subtitle shows only when there are candidates; an empty mention list leaves just the
        // header visible.
        textSubtitle.visibility =
            if (mentionUsers.isNotEmpty()) View.VISIBLE else View.GONE

        recyclerMentionUsers.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(
                GridSpacingDecoration(
                    R.color.divider,
                    1f,
                    16f
                )
            )

            adapter = UserSelectAdapter(
                schoolSystem,
                account.currentUser
            ).apply {
                users = mentionUsers
                selectedUsers = selectedMentionUsers

                // The callback passes the full current selection rather than a change, so
                // assignment replaces the previous list.
                selectionListener = { users ->
                    selectedMentionUsers = users
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Fills the header from replyPostUser. The status line combines the viewer's account, the
     * injected school config and the author's school type, grade and prefecture, and takes its
     * color from that school type.
     */
    @Suppress("DEPRECATION")
    private fun bindPostUser() {
        val context = requireContext()

        textNickname.apply {
            text = replyPostUser.nameAndBadge(context)
        }
        imageProfileIcon.apply {
            this.loadUserAvatar(replyPostUser)
        }
        animatedProfileIconHolder.setVip(replyPostUser.vip)

        textStatus.text =
            buildUserStatus(
                resources,
                account.currentUser,
                schoolSystem,
                replyPostUser.schoolType(),
                replyPostUser.schoolGrade(),
                replyPostUser.prefecture
            )

        val schoolType = replyPostUser.schoolType()
        textStatus.setTextColor(schoolType.getColor(context))
    }


    private val schoolSystem: SchoolTypeConfig by inject()

    /**
     * Built on first use, which happens in bindPostUser after the view exists, because it wraps
     * the layoutProfileIcon view.
     */
    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(
            layoutProfileIcon,
            AnimatedProfileIconHolder.IconSize.Small
        )
    }
}
