/*
 * Tracks which post tools are still available and which are switched on. Every tool given at
 * construction starts available and off. Choosing a call, camera, YouTube or media narrows the map
 * to the tools that fit that choice. Undoing the choice restores the full initial set, all off.
 * isToolAvailable checks presence in the map, and isToolEnabled checks the stored flag.
 */
package com.zalvaza.himabu.post.create

import com.zalvaza.himabu.post.create.PostTool.CAMERA
import com.zalvaza.himabu.post.create.PostTool.SURVEY
import com.zalvaza.himabu.post.create.PostTool.VIDEO_CALL
import com.zalvaza.himabu.post.create.PostTool.VOICE_CALL
import com.zalvaza.himabu.post.create.PostTool.YOUTUBE

class PostToolState(initiallyEnabledTools: Set<PostTool>) {

  private val availableTools: Set<PostTool> = initiallyEnabledTools

  /**
   * Holds only the tools still available. A missing key hides the tool, and isToolEnabled treats
   * it as off.
   */
  private var toolStates: Map<PostTool, Boolean> = emptyMap()

  private var allDisabled = false

  init {
    initToolStates()
  }

  private fun hasAnyEnabled(): Boolean = toolStates.values.any { it }

  private fun initToolStates() {
    toolStates = availableTools.map { tool: PostTool -> tool to false }.toMap()

    // Always true after a reset, because every entry starts false and an empty map has none
    // enabled.
    allDisabled = !hasAnyEnabled()
  }

  fun isAllDisabled(): Boolean = allDisabled

  fun isToolAvailable(tool: PostTool): Boolean = toolStates.containsKey(tool)

  fun disableAllTools() {
    // Empties the map so that no tool is available; allDisabled keeps its previous value.
    retainTools(setOf())
  }

  fun switchToVideoCall() {
    // Tapping video call while it is on resets everything. Otherwise only the two call tools
    // remain, with video on and voice off.
    if (isToolEnabled(VIDEO_CALL)) {
      initToolStates()
    } else {
      retainTools(setOf(VOICE_CALL, VIDEO_CALL))
      allDisabled = false

      // Voice is written only if it is still in the map, so the filter above is not undone for it.
      if (isToolAvailable(VOICE_CALL)) putToolState(VOICE_CALL, false)
      putToolState(VIDEO_CALL, true)
    }
  }

  fun switchToVoiceCall() {
    if (isToolEnabled(VOICE_CALL)) {
      initToolStates()
    } else {
      retainTools(setOf(VOICE_CALL, VIDEO_CALL))
      allDisabled = false

      putToolState(VOICE_CALL, true)
      if (isToolAvailable(VIDEO_CALL)) putToolState(VIDEO_CALL, false)
    }
  }

  fun isToolEnabled(tool: PostTool): Boolean {
    return toolStates[tool] ?: false
  }

  fun resetTools() {
    initToolStates()
  }

  fun setCameraEnabled(enabled: Boolean) {
    if (enabled) {
      // Enabling camera keeps only camera and survey, if they were given, and switches survey on;
      // camera's own flag is left as it was.
      retainTools(hashSetOf<PostTool>(CAMERA, SURVEY))
      allDisabled = false

      putToolState(SURVEY, true)
    } else {
      // Disabling while camera is on only switches survey off; otherwise all tools reset.
      if (isToolEnabled(CAMERA)) {
        putToolState(SURVEY, false)
      } else {
        initToolStates()
      }
    }
  }

  fun setYoutubeEnabled(enabled: Boolean) {
    if (enabled) {
      retainTools(setOf(YOUTUBE))
      allDisabled = false
      putToolState(YOUTUBE, true)
    } else {
      initToolStates()
    }
  }

  fun updateMediaTools(mediaViewModels: List<MediaViewModel>) {
    // Example: an empty list with survey off resets everything. One image keeps camera (on) and
    // survey. Videos alone keep only camera. An empty list with survey on keeps camera, switched
    // off.
    if (mediaViewModels.isEmpty() && !isToolEnabled(SURVEY)) {
      initToolStates()
    } else {
      val hasImage = mediaViewModels.any { it is ImageViewModel }
      retainTools(setOfNotNull(CAMERA, if (hasImage) SURVEY else null))
      allDisabled = false

      putToolState(CAMERA, mediaViewModels.isNotEmpty())
    }
  }

  // only preserve tools that are in the new set
  private fun retainTools(retainedTools: Set<PostTool>) {
    // A tool survives only if it is in retainedTools, in the initial set and still in the map. No
    // tool is added back here; only initToolStates restores them.
    val updatedAvailable = retainedTools.intersect(availableTools)

    toolStates = toolStates.filterKeys { it in updatedAvailable }
  }

  private fun putToolState(toolToUpdate: PostTool, enabled: Boolean) {
    // plus builds a new map that adds or replaces the entry.
    toolStates = toolStates.plus(toolToUpdate to enabled)
  }
}
