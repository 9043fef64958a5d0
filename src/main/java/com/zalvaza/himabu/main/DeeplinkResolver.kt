/*
 * Turns an incoming deep link URI into an Intent for the group, post, profile or conversation
 * screen, or null when the link is not recognised. resolve first rejects URIs that have no
 * authority or that use neither the custom scheme nor an allowed host. It then blanks the
 * authority so one UriMatcher table serves every host. Each pair of match codes covers a path with
 * and without a leading app segment, and parseIdSegment reads the id from the segment after the
 * named one.
 */
package com.zalvaza.himabu.main

import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.net.Uri
import android.util.Log
import app.qr.util.LogConfig
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity

class DeeplinkResolver (private val context : Context){
    /**
     * Hosts accepted for links that do not use the himabu scheme.
     */
    private val allowedHosts = listOf("web-stg.app.example","app.example")

    /**
     * Patterns use an empty authority to match the URI that resolve rebuilds with its authority
     * cleared; odd codes lack the app prefix and even codes have it.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("", "group/*", 1)
        addURI("", "app/group/*", 2)
        addURI("", "post/*", 3)
        addURI("", "app/post/*", 4)
        addURI("", "user/*", 5)
        addURI("", "app/user/*", 6)
        addURI("", "conversation/*", 7)
        addURI("", "app/conversation/*", 8)
    }

    private fun resolveConversation(uri: Uri): Intent?{
        // The conversation id is required; groupId is optional and becomes null when it is absent
        // or not a number.
        val id = uri.parseIdSegment("conversation") ?: return null
        val groupId = uri.getQueryParameter("groupId")?.toLongOrNull()
        return ConversationActivity.buildConversationIntent(context,conversationId = id, groupId = groupId)
    }


    fun resolve(uri: Uri): Intent?{
        if (uri.authority == null){
            return null
        }
        // A URI passes if its scheme is himabu or its authority is listed; e.g. https with host
        // app.example passes, and https with any other host is rejected.
        if (uri.scheme != "himabu" && !allowedHosts.contains(uri.authority)){
            // Ignore the links that not generated from this app
            return null
        }

        // With the authority cleared, path app/post/42 matches code 4 whatever the host was.
        val simplifiedUri = uri.buildUpon().authority("").build()
        val intent = when(uriMatcher.match(simplifiedUri)){
            1,2 ->{
                // The matcher has already confirmed the named segment, so parseIdSegment does not
                // throw here; a non-numeric id gives a null intent.
                uri.parseIdSegment("group")?.let { groupId ->
                    GroupActivity.createIntent(context, groupId = groupId)
                }
            }

            3,4 ->{
                uri.parseIdSegment("post")?.let { postId ->
                    ConversationActivity.buildConversationIntent(context,conversationId = postId)
                }
            }

            5,6 ->{
                uri.parseIdSegment("user")?.let { profileUserId ->
                    ProfileActivity.createIntent(context, userId = profileUserId)
                }
            }

            7,8 -> resolveConversation(uri)

            else -> null
        }

        // A null intent covers both unmatched paths and matched paths whose id is not a number.
        if(intent == null && LogConfig.level >= 2){
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}","${Thread.currentThread().name} $uri is not a valid deeplink URI")
        }
        return intent
    }

    companion object

    /**
     * Parse path segment by segment name. E.g /path/to/1000 . segmentName="to" returns the "1000" as long value
     * The segment value must be a long value else this function will return null
     * @throws IllegalStateException if cannot find the segmentName path segment
     */
    private fun Uri.parseIdSegment(segmentName: String): Long?{
        // e.g. segments app, post, 42 with the name post give index 1, and the segment at index 2
        // parses to 42.
        val indexOfSegmentName = pathSegments.indexOfFirst { it == segmentName }
        if (indexOfSegmentName == -1)
            throw IllegalStateException("Cannot find $segmentName in $this")

        // A missing or non-numeric following segment returns null rather than throwing.
        return pathSegments.getOrNull(indexOfSegmentName + 1)?.toLongOrNull()
    }
}
