package com.bravebex.main.environment

import android.os.Bundle
import com.bravebex.main.interfaces.ISignInListener
import com.bravebex.main.scenes.SignInScene
import com.bravebex.main.scenes.SignInTutorialScene
import `in`.bravebex.common.framework.ActionsScene
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager

class MainModuleConfigurationEvent() {

    companion object {
        /**
         * TILE_YOUTUBE–TILE_YOUKU_3D name the shell tiles (tileIds) and, with the values 9–12,
         * ACTION_SETTINGS–ACTION_UPLOAD the action bar buttons (actionIds); the other groups use
         * their own ranges (100s, 200s, 300s).
         */
        const val TILE_YOUTUBE: Int = 0
        const val TILE_YOUTUBE_3D: Int = 1
        const val TILE_LOCAL_VIDEO: Int = 2
        const val TILE_360_VIDEO: Int = 3
        const val TILE_360_IMAGES: Int = 4
        const val TILE_APPS: Int = 5
        const val TILE_GALLERY: Int = 6
        const val TILE_CAMERA: Int = 7
        const val TILE_BROWSER: Int = 8
        const val TILE_MARKET: Int = 9
        const val TILE_COUB: Int = 10
        const val TILE_YOUKU_360: Int = 11
        const val TILE_YOUKU: Int = 12
        const val TILE_YOUKU_3D: Int = 13

        const val ACTION_SETTINGS: Int = 9
        const val ACTION_TUTORIAL: Int = 10
        const val ACTION_SIGN_IN_OR_PROFILE: Int = 11
        const val ACTION_UPLOAD: Int = 12

        const val stateInit: Int = 100
        const val stateNext: Int = 101
        const val stateBusy: Int = 102
        const val SIGN_IN_WITHOUT_SCOPES: Int = 103

        const val PROFILE_TAB_REACTIONS: Int = 200
        const val PROFILE_TAB_BOOKMARKS: Int = 201
        const val PROFILE_TAB_UPLOADS: Int = 202

        const val SIGN_IN_WITH_SCOPES: Int = 300
        const val SIGN_IN_TUTORIAL: Int = 301

        const val scopesKey: String = "scopes"
        const val timeoutMs: Long = 100

        const val googleSearchUrl: String = "http://www.google.com/search?q="
        const val baiduSearchUrl: String = "http://www.baidu.com/s?wd="
    }

    var videoSource: Int = 0
    var sceneType: Int = SIGN_IN_WITH_SCOPES
    /**
     * This holds every tile constant exactly once, in a fixed order.
     */
    var tileIds: List<Int> = listOf(TILE_LOCAL_VIDEO, TILE_GALLERY, TILE_360_IMAGES, TILE_MARKET, TILE_360_VIDEO, TILE_APPS, TILE_BROWSER, TILE_YOUTUBE, TILE_YOUTUBE_3D, TILE_CAMERA, TILE_COUB, TILE_YOUKU_360, TILE_YOUKU, TILE_YOUKU_3D)
    /**
     * The action bar buttons: settings, tutorial, sign-in/profile and upload.
     */
    var actionIds: List<Int> = listOf(ACTION_SETTINGS, ACTION_TUTORIAL, ACTION_SIGN_IN_OR_PROFILE, ACTION_UPLOAD)
    /**
     * The profile tabs: reactions (PROFILE_TAB_REACTIONS), uploads (PROFILE_TAB_UPLOADS) and
     * bookmarks (PROFILE_TAB_BOOKMARKS, own profile only).
     */
    var profileTabIds: List<Int> = listOf(PROFILE_TAB_REACTIONS, PROFILE_TAB_UPLOADS, PROFILE_TAB_BOOKMARKS)
    /**
     * Both URLs end in a query parameter, so the search text is appended directly to them.
     */
    var searchUrl: String = googleSearchUrl

    /**
     * Only SIGN_IN_WITH_SCOPES restores scopes from saveData. A null bundle or a missing "scopes"
     * key adds none. SIGN_IN_TUTORIAL ignores the listener.
     */
    fun getSignInScene(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager, listener: ISignInListener?, saveData: Bundle? = null): ActionsScene = when(sceneType) {
        SIGN_IN_WITH_SCOPES -> SignInScene(sceneManager, resourcesManager, soundManager).apply { listener?.let { setListener(it) }; (saveData?.getStringArrayList(scopesKey).orEmpty()).forEach { addScope(it) } }
        SIGN_IN_TUTORIAL -> SignInTutorialScene(sceneManager, resourcesManager, soundManager)
        else -> SignInScene(sceneManager, resourcesManager, soundManager).apply { listener?.let { setListener(it) } }
    }
}
