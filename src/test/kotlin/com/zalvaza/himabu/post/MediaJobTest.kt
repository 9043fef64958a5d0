/*
 * Checks that a video post's play view opens the player and that it reaches the ready state, and
 * that tapping an image post's picture opens the image viewer. Both posts are stored on the stub
 * server with media it holds, then found as rows in the home list.
 */
package com.zalvaza.himabu.post

import android.view.View
import android.widget.ImageView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.media.ImageViewerActivity
import com.zalvaza.himabu.video.VideoPlayerActivity
import org.junit.Test
import stubserver.Part

/** E11: a video post's player opens with its video and gets ready; an image post's viewer opens with its images. */
class MediaJobTest : PostJobTest() {

    @Test
    fun theVideoPlayerAndTheImageViewerOpenWithThePostsMedia() {
        logIn("Beam")
        val friend = account("Earth")
        // The video is 256 zero bytes, enough for the player to reach the ready state awaited
        // below.
        val video = server.storeMedia(Part("v", "clip.mp4", "video/mp4", ByteArray(256)))
        post(friend, "my clip") { postType = "video"; server.postState.videos[id] = listOf(video) }
        val image = server.storeMedia(Part("a", "a.png", "image/png", ByteArray(16)))
        post(friend, "my photo") { postType = "image"; attachments += image }
        val main = home()
        val root = { main.findViewById<View>(ViewIdResources.container)!! }

        tapInPost(root, "my clip") { it.findViewById(ViewIdResources.viewPlay) }
        val player = opened(VideoPlayerActivity::class.java).get()
        val view = views(player.window.decorView).filterIsInstance<PlayerView>().first()
        awaitUntil { view.player?.playbackState == Player.STATE_READY }

        // The image post's content area has exactly one child; its first ImageView is the one
        // tapped.
        tapInPost(root, "my photo") { views(content(it).single()).filterIsInstance<ImageView>().first() }
        opened(ImageViewerActivity::class.java)
    }
}
