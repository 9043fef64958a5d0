/*
 * Models what can be shared to an sns. Each sealed subtype returns a link chosen by the configured
 * server type and one or more message texts read from string resources. The controller adds the
 * link to each text and picks one, so subtypes with several texts give it variants to rotate
 * through. Any subtype whose getBitmap returns an image is shared as a file rather than plain
 * text.
 */
package com.zalvaza.himabu.share

import android.content.res.Resources
import android.graphics.Bitmap
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User

sealed class ShareContent(private val bitmap: Bitmap? = null) {
	abstract fun getUrl(config: HimabuConfig): String
	abstract fun getShareTexts(res: Resources): List<String>
	/**
	 * A non-null result switches the controller to image sharing; the bitmap subclasses override
	 * this instead of passing the constructor value.
	 */
	open fun getBitmap(): Bitmap? = bitmap

	object DefaultShareContent : ShareContent() {
		override fun getShareTexts(res: Resources): List<String> {
			return listOf(
				res.getString(R.string.sns_share_text_default)
			)
		}

		override fun getUrl(config: HimabuConfig): String {
			return when (config.serverType) {
				HimabuConfig.ServerType.THAI -> "https://thai-link.example/TEMPLATE_ID/web"
				else -> "https://share-link.example/APP_ID/LINK_ID"
			}
		}
	}

	object StickerShareContent : ShareContent() {
		override fun getShareTexts(res: Resources): List<String> {
			return listOf(
				res.getString(R.string.sns_share_text_sticker)
			)
		}

		override fun getUrl(config: HimabuConfig): String {
			return when (config.serverType) {
				HimabuConfig.ServerType.THAI -> "https://thai-link.example/TEMPLATE_ID/line"
				else -> "https://store-link.example/APP_ID/socialshare"
			}
		}
	}

	open class UserShareContent(private val user: User) : ShareContent() {
		override fun getShareTexts(res: Resources): List<String> {
			// Several variants let the controller skip the text it last shared; the last entry is
			// the fallback when every variant has been used.
			return listOf(
				R.string.sns_share_text_user1,
				R.string.sns_share_text_user2,
				R.string.sns_share_text_user3
			).map {
				res.getString(it)
			}
		}

		override fun getUrl(config: HimabuConfig): String {
			// THAI gets the same fixed link as DefaultShareContent, while other server types link
			// to this user by id.
			return when (config.serverType) {
				HimabuConfig.ServerType.THAI -> "https://thai-link.example/TEMPLATE_ID/web"
				else -> "https://app-site.example/user/${user.id}"
			}
		}
	}

	open class GroupShareContent(val group: Group) : ShareContent() {
		override fun getShareTexts(res: Resources): List<String> {
			return listOf(
				R.string.sns_share_text_group1,
				R.string.sns_share_text_group2,
				R.string.sns_share_text_group3
			).map {
				// Each template takes the group topic as its format argument, and a null topic is
				// passed as an empty string.
				res.getString(it, group.topic ?: "")
			}
		}

		override fun getUrl(config: HimabuConfig): String {
			return when (config.serverType) {
				HimabuConfig.ServerType.THAI -> "https://thai-link.example/TEMPLATE_ID/web"
				else -> "https://app-site.example/group/${group.id}"
			}
		}
	}

	class PostShareContent(private val post: Post) : ShareContent() {
		override fun getShareTexts(res: Resources): List<String> {
			// Yields one text: the nickname line, an optional "To:" line for the replied-to
			// author, then the post text, e.g. "Ann\nTo: Bo\nhello". With no post user the text
			// stays empty.
			var message = ""
			val postUser = post.user
			if (postUser != null) {
				message = postUser.nickname + "\n"
				if (post.inReplyToPost?.user != null) {
					message += "To: " + post.inReplyToPost!!.user!!.nickname + "\n"
				}
				message += post.text
			}
			return listOf(message)
		}

		override fun getUrl(config: HimabuConfig): String {
			return when (config.serverType) {
				HimabuConfig.ServerType.THAI -> "https://thai-link.example/TEMPLATE_ID/web"
				else -> "https://app-site.example/post/${post.id}"
			}
		}
	}

	class UserBitmapShareContent(user: User, private val bitmap2: Bitmap) : UserShareContent(user) {
		override fun getBitmap() = bitmap2
		/**
		 * Keeps the user link but offers only the single default text, so the controller has just
		 * one choice.
		 */
		override fun getShareTexts(res: Resources): List<String> = DefaultShareContent.getShareTexts(res)
	}

	class GroupBitmapShareContent(group: Group, private val bitmap2: Bitmap) : GroupShareContent(group) {
		override fun getBitmap() = bitmap2
		override fun getShareTexts(res: Resources): List<String> {
			return listOf(res.getString(R.string.sns_share_text_group, group.topic ?: ""))
		}
	}
}
