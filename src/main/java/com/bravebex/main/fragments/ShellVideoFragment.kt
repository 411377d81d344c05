/*
 * Shows a list of videos for one user, taken from reactions, uploads or bookmarks depending on
 * selectType. setUserId builds the filter and calls requestVideos, which posts one request on the
 * event bus tagged with a fresh requestId. The matching onEvent handler turns the response into
 * RemoteVideoItemDescription items for videoAdapter, and it ignores any response whose id differs
 * from the current requestId. Upload results also post one thumbnail request per item, and the
 * thumbnail handler applies each answer by list position. init registers with the bus and dismiss
 * unregisters, so events reach the handlers only between those two calls.
 */
package com.bravebex.main.fragments

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.main.R
import com.bravebex.main.fragments.SelectFragment.SelectType
import com.bravebex.main.services.upload.events.FacebookVideoThumbnailRequestEvent
import com.bravebex.main.services.upload.events.FacebookVideoThumbnailResponseEvent

import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.BookmarksReceivedEvent
import `in`.bravebex.social.events.BookmarksRequestEvent
import `in`.bravebex.social.events.SocialReactionsEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.UploadRequestEvent
import `in`.bravebex.social.events.UploadsReceivedEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.youtube.service.data.RemoteResourceHelpers
import `in`.bravebex.youtube.service.data.RemoteVideoItemDescription

import java.util.Locale

class ShellVideoFragment : VideoFragment {
    /**
     * Decides which request requestVideos posts, and so which onEvent handler fills the list; it
     * starts as reactions.
     */
    private var selectType = SelectType.REACTIONS
    /**
     * When this is null or empty no user is selected, the filter stays empty and requestVideos
     * posts nothing.
     */
    private var userId: String? = null

    constructor(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
    ) : super(sceneManager, resourcesManager, soundManager) {
        videoType = -1
        // Starting with an empty filter means requestVideos does nothing until setUserId supplies
        // a non-empty id.
        filter = ""
        emptyMessageRes = R.string.empty
    }

    fun setUserId(userId: String?) {
        this.userId = userId
        if (!TextUtils.isEmpty(this.userId)) {
            // For userId "abc" this gives user._id:abc,resourceId:$regex:(youtube|youku):*; the
            // escaped \$ becomes a literal dollar sign, and Locale.ENGLISH keeps the result the
            // same on every device locale.
            filter = String.format(Locale.ENGLISH, "user._id:%s,resourceId:\$regex:(youtube|youku):*", this.userId)
            requestVideos()
        } else if (TextUtils.isEmpty(this.userId)) {
            // Without a user, the filter is cleared and the list is emptied with state 2 instead
            // of sending a request.
            filter = ""
            resetWithState(2)
        }
    }

    override fun init() {
        // This registration is paired with the unregister in dismiss.
        eventBus.register(this)
        super.init()
    }

    override fun requestVideos() {
        if (!TextUtils.isEmpty(filter)) {
            // Each request takes a new id from the shared sequence, and handlers compare response
            // ids with it, so answers to earlier requests (another user or another select type)
            // are dropped.
            requestId = RemoteResourceHelpers.sequence.incrementAndGet()
            lastSocialState = SocialConstants.safeSearch
            HLog.debug(TAG, "request requestId: " + requestId)
            // Only the reactions request carries this bundle and its filter; uploads send the user
            // id inside a ProfileItem, and bookmarks send neither.
            val requestData = Bundle(3)
            requestData.putInt("requestId", requestId)
            requestData.putInt("limit", pageSize)
            requestData.putInt("per_page", pageSize)
            requestData.putString("filter", filter)
            when (selectType) {
                SelectType.REACTIONS -> eventBus.post(
                    SocialRequestEvent(
                        8,
                        requestId,
                        requestData
                    )
                )
                SelectType.UPLOADS -> eventBus.post(
                    UploadRequestEvent(
                        120,
                        requestId,
                        ProfileItem().apply {
                            uid = userId
                        },
                        null
                    )
                )
                SelectType.BOOKMARKS -> eventBus.post(
                    BookmarksRequestEvent(
                        130,
                        requestId,
                        "",
                        null
                    )
                )
            }
            // The list is emptied with state 0 right after posting, so old items disappear while
            // the response is pending.
            resetWithState(0)
        }
    }

    override fun dismiss() {
        eventBus.unregister(this)
        super.dismiss()
    }

    /**
     * Switching type goes through requestVideos, which takes a new requestId, so responses still
     * pending for the previous type no longer match.
     */
    fun setSelectType(type: SelectType) {
        this.selectType = type
        videoAdapter.clearCaches()
        requestVideos()
    }

    /**
     * Empties the adapter, moves the menu back to its first item, flags a relayout, stores the
     * given state and then refreshes the empty label.
     */
    private fun resetWithState(state: Int) {
        videoAdapter.items = mutableListOf()
        menu.firstItemIndex = 0; menu.invalidatePage()
        needsLayout = true
        loadState = state
        updateEmptyLabel()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEvent(event: SocialReactionsEvent) {
        // Reactions carry their request id inside the payload bundle, and a missing key reads as
        // 0.
        val requestType = event.payload.getInt("requestId", 0)
        HLog.debug(TAG, "onEvent: $requestType mRequestId: $requestId")
        if (requestType == requestId) {
            try {
                loadState = event.status
                // A status of 0 keeps the list that resetWithState left and only refreshes the
                // empty label.
                if (loadState != 0) {
                    val descriptions = mutableListOf<RemoteVideoItemDescription>()
                    val reactions = event.uniqueReactions
                    if (reactions != null) {
                        for (reaction in reactions) {
                            val remoteVideoItemDescription = RemoteVideoItemDescription()
                            val payload = reaction.payload
                            if (payload != null) {
                                val uid = payload.getString("uid", null)
                                // Reactions without a uid are skipped; the uid is parsed as the
                                // video spec and the whole payload is kept as extras.
                                if (!TextUtils.isEmpty(uid)) {
                                    remoteVideoItemDescription.thumbnailUrl = payload.getString("icon", null)
                                    remoteVideoItemDescription.parseSpec(uid)
                                    remoteVideoItemDescription.title = payload.getString("title", null)
                                    remoteVideoItemDescription.extras = payload
                                    descriptions.add(remoteVideoItemDescription)
                                }
                            }
                        }
                    }
                    videoAdapter.items = descriptions
                    // Setting requestId to -1 stops a repeated reactions response for the same
                    // request from matching again.
                    requestId = -1
                    // page equals the number of items kept; for example, 5 reactions with 2
                    // lacking a uid give page 3.
                    page = descriptions.size
                    loadState = 1
                    menu.firstItemIndex = 0; menu.invalidatePage()
                }
                updateEmptyLabel()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(TAG, e.toString())
            }

        }
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEvent(event: BookmarksReceivedEvent) {
        if (HLog.isEnabled()) {
            HLog.debug(TAG, "onEvent: $requestId requestId: $requestId")
        }
        // Bookmark and upload responses return the request id as requestType rather than inside a
        // payload.
        if (event.requestType == requestId) {
            try {
                loadState = event.status
                if (loadState != 0) {
                    val resourceList = mutableListOf<RemoteVideoItemDescription>()
                    val remoteVideoDataList = event.bookmarks
                    if (remoteVideoDataList != null) {
                        for (remoteVideoData in remoteVideoDataList) {
                            val remoteVideoItemDescription = RemoteVideoItemDescription()
                            val name = remoteVideoData.title
                            // The bookmark title is parsed as the spec, its url becomes the
                            // thumbnail and its description becomes the shown title; entries with
                            // an empty title are skipped.
                            if (!TextUtils.isEmpty(name)) {
                                remoteVideoItemDescription.parseSpec(name)
                                remoteVideoItemDescription.thumbnailUrl = remoteVideoData.url
                                remoteVideoItemDescription.title = remoteVideoData.description
                                // Extras are set only when tags exist, under the key metaTags.
                                remoteVideoData.tags?.let {
                                    val bundle = Bundle(1)
                                    bundle.putStringArray("metaTags", remoteVideoData.tags)
                                    remoteVideoItemDescription.extras = bundle
                                }
                                resourceList.add(remoteVideoItemDescription)
                            }
                        }
                    }
                    // Unlike the reactions handler, this one leaves requestId unchanged and keeps
                    // loadState as the received status.
                    videoAdapter.items = resourceList
                    page = resourceList.size
                    menu.firstItemIndex = 0; menu.invalidatePage()
                }
                updateEmptyLabel()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(TAG, e.toString())
            }

        }
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEvent(event: UploadsReceivedEvent) {
        if (HLog.isEnabled()) {
            HLog.debug(TAG, "onEvent: $requestId requestId: $requestId")
        }
        if (event.requestType == requestId) {
            try {
                loadState = event.status
                if (loadState != 0) {
                    val resourceList = mutableListOf<RemoteVideoItemDescription>()
                    val remoteVideoDataList = event.uploads
                    if (remoteVideoDataList != null) {
                        for (remoteVideoData in remoteVideoDataList) {
                            val remoteVideoItemDescription = RemoteVideoItemDescription()
                            val name = remoteVideoData.id
                            // The upload id is the spec; owner is always stored in extras, and
                            // metaTags is converted from a list to an array when present.
                            if (!TextUtils.isEmpty(name)) {
                                remoteVideoItemDescription.parseSpec(name)
                                remoteVideoItemDescription.thumbnailUrl = remoteVideoData.icon
                                remoteVideoItemDescription.title = remoteVideoData.title
                                val extra = Bundle()
                                extra.putString("owner", remoteVideoData.owner)
                                remoteVideoData.metaTags?.let {
                                    extra.putStringArray("metaTags", remoteVideoData.metaTags.toTypedArray())
                                }
                                remoteVideoItemDescription.extras = extra

                                resourceList.add(remoteVideoItemDescription)
                            }
                        }
                    }
                    // Any non-zero status is normalised to 1 here.
                    loadState = 1
                    videoAdapter.items = resourceList
                    page = resourceList.size
                    menu.firstItemIndex = 0; menu.invalidatePage()

                    // ask for a thumbnail of every uploaded video, answered per list position
                    for (i in resourceList.indices) {
                        // requestId is still set, so thumbnail responses for this request pass the
                        // check in the thumbnail handler, and i is the item's index in the adapter
                        // list.
                        eventBus.post(FacebookVideoThumbnailRequestEvent(requestId, resourceList[i], i))
                    }
                }
                updateEmptyLabel()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(TAG, e.toString())
            }

        }
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEvent(event: FacebookVideoThumbnailResponseEvent) {
        // Responses for an older request are dropped; position indexes the list that was current
        // when the thumbnails were requested.
        if (requestId == event.requestId) {
            videoAdapter.setItemImage(event.position, event.description.thumbnailUrl)
        }
    }

    companion object {
        private val TAG: String = ShellVideoFragment::class.java.simpleName
    }
}
