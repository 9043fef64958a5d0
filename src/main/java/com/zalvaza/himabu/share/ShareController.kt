/*
 * Sends share content to external sns apps, either as a deep link started for a result or as a
 * chooser intent that may attach a saved image. shareToSns stores the pending share, its chosen
 * text and a fresh result subject, and onShareResult must later be called with the activity result
 * to complete that subject and reset the pending share. Texts of successful user and group shares
 * are saved in preferences, so buildShareText can avoid repeating them. shareWithCooldown chains a
 * Twitter share with a server report and drives a cooldown view.
 */
package com.zalvaza.himabu.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.items.CooldownActionDelegate
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.navigation.RequestCode
import app.qr.util.AppVersionInfo
import app.qr.util.LogConfig
import app.qr.util.Throttle
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.SingleSubject
import java.io.FileOutputStream
import java.net.URLEncoder

/**
 * Used to handle different types of share to external sns.
 * Some methods require an [Activity] to be provided and the [Activity.onActivityResult] needs to be
 * propagated to them to work using [onShareResult].
 */
class ShareController(
	private val config: HimabuConfig,
	private val prefs: AppPreferences,
	private val fileStore: FileManager,
	private val userInteractor: AccountRepository
) {

	private val dispatcher = Throttle()
	private var snsShareSubject = SingleSubject.create<Boolean>()
	private var currentShare: ShareContent = ShareContent.DefaultShareContent
	private var lastShareText = ""

	fun shareToSns(activity: SnsLoginActivity, sns: SnsApp, share: ShareContent): Single<Boolean> {
		if (!AppVersionInfo.isPackageInstalled(activity, sns.packageName)) {
			showAlert(activity, R.string.sns_share_alert_app_not_installed)
			return Single.just(false)
		} else {
			currentShare = share
			// A SingleSubject emits only once, so each share gets its own; onShareResult completes
			// whichever one is current at that time.
			snsShareSubject = SingleSubject.create()
			lastShareText = buildShareText(activity.resources, share)
			when (sns) {
				SnsApp.TWITTER -> {
					// URLEncoder applies form encoding, so spaces in the text become "+" in the
					// deep link query.
					val encodedText = URLEncoder.encode(lastShareText, "UTF-8")
					val twitterDeepLink = Intent(Intent.ACTION_VIEW).setData(Uri.parse("twitter://post?message=$encodedText"))
					activity.startActivityForResult(twitterDeepLink, RequestCode.SHARE_TWITTER.code)
				}
				SnsApp.LINE -> {
					val encodedText = URLEncoder.encode(lastShareText, "UTF-8")
					val lineDeepLink = Intent(Intent.ACTION_VIEW).setData(Uri.parse("line://msg/text/?$encodedText"))
					activity.startActivityForResult(lineDeepLink, RequestCode.SHARE_LINE.code)
				}
				SnsApp.INSTAGRAM -> {
				}
			}
		}
		return snsShareSubject.hide()
	}

	fun shareContent(context: Context, share: ShareContent, sns: SnsApp? = null) {
		var shareIntent: Intent? = null
		val bitmap = share.getBitmap()
		if (bitmap != null) {
			// Share the bitmap using an intent
			try {
				val file = fileStore.getQrImageFile()
				// The image file is reused between shares, so the old copy is removed before the
				// new JPEG is written at full quality.
				file.delete()
				FileOutputStream(file).use { out ->
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
				}
				val photoURI = FileProvider.getUriForFile(context, fileStore.authority, file)
				shareIntent = Intent(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_TEXT, buildShareText(context.resources, share))
					.putExtra(Intent.EXTRA_STREAM, photoURI)
					.setDataAndType(photoURI, context.contentResolver.getType(photoURI))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
					.apply {
						if (sns != null) {
							// Setting a package sends the intent only to that app instead of any
							// app that accepts ACTION_SEND.
							`package` = sns.packageName
						}
					}
			} catch (e: Exception) {
				// If the image cannot be written, shareIntent stays null and no chooser is shown.
				if (LogConfig.level >= 1) {
					val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
					Log.e(tag, Thread.currentThread().name + " " + "share error $e")
				}
			}
		} else {
			shareIntent = Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, buildShareText(context.resources, share))
		}

		if (shareIntent != null) {
			context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.common_share)))
		}
	}

	fun onShareResult(requestCode: Int, resultCode: Int) {
		// Request codes from other flows return at once and leave the subject and the pending
		// share untouched.
		val sns = when (requestCode) {
			RequestCode.SHARE_TWITTER.code -> SnsApp.TWITTER
			RequestCode.SHARE_LINE.code -> SnsApp.LINE
			else -> return
		}
		// Only the Twitter result code is checked
		val isSuccessful = when (sns) {
			SnsApp.TWITTER -> resultCode == Activity.RESULT_OK
			else -> true
		}
		if (isSuccessful) {
			// Bitmap subclasses extend the user and group types, so their texts are also
			// remembered.
			when (currentShare) {
				is ShareContent.UserShareContent,
				is ShareContent.GroupShareContent -> {
					// Only user and group share texts are remembered as already used
					prefs.lastSnsShareText = lastShareText
				}
				else -> { // Other types are exempted
				}
			}
		}
		snsShareSubject.onSuccess(isSuccessful)
		currentShare = ShareContent.DefaultShareContent
	}

	fun shareWithCooldown(
		activity: SnsLoginActivity,
		share: ShareContent,
		cooldownActionBinding: CooldownActionDelegate,
		onSuccess: () -> Unit
	) {
		dispatcher.runUnlessThrottled {
			// filter turns a failed share into an empty Maybe, so the later steps and both
			// subscribe callbacks are skipped, while doFinally still restores the content view.
			val disposable = shareToSns(activity, SnsApp.TWITTER, share)
				.filter { success -> success }
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess {
					cooldownActionBinding.showLoading()
				}
				.flatMap {
					// Only group shares send a group id; every other content sends null.
					userInteractor.postSocialShare(
						SnsApp.TWITTER.key, (share as? ShareContent.GroupShareContent)?.group?.id
					).andThen(Maybe.just(true))
				}
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally {
					cooldownActionBinding.showContent()
				}
				.subscribe({
					// Show success alert
					showAlert(activity, R.string.sns_share_alert_share_success, false)
					// Show cooldown
					cooldownActionBinding.startCooldownAnimation()
					onSuccess.invoke()
				}, { error ->
					if (LogConfig.level >= 1) {
						Log.e(LogConfig.tag, Thread.currentThread().name + " " + "onTwitterShareCooldownButtonClick error $error")
					}
				})
			// Tying the subscription to the activity lets it be disposed along with the activity.
			activity.addDisposable(disposable)
		}
	}

	private fun buildShareText(res: Resources, share: ShareContent): String {
		val url = share.getUrl(config)
		// Every text is followed by a newline and the link, giving strings comparable with the
		// saved last share.
		val templates = share.getShareTexts(res)
			.map { "$it\n$url" }

		// Remove the messages we already used before
		val availableTemplates = templates.minus(prefs.lastSnsShareText).takeIf { it.isNotEmpty() }

		return availableTemplates?.random()
			?: templates.last() // All have been shared, use the last one
	}

	private fun showAlert(context: Context, messageRes: Int, cancelable: Boolean = true) {
		val builder = AlertDialog.Builder(context)
		builder.setMessage(messageRes)
		builder.setCancelable(cancelable)
		// With a null listener the button only closes the dialog.
		builder.setPositiveButton(R.string.common_got_it, null)
		builder.show()
	}
}
