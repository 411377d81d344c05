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
         * tileYoutube–tileYouku3d name the shell tiles (tileIds) and, with the values 9–12,
         * actionSettings–actionUpload the action bar buttons (actionIds); the other groups use
         * their own ranges (100s, 200s, 300s).
         */
        const val tileYoutube: Int = 0
        const val tileYoutube3d: Int = 1
        const val tileLocalVideo: Int = 2
        const val tile360Video: Int = 3
        const val tile360Images: Int = 4
        const val tileApps: Int = 5
        const val tileGallery: Int = 6
        const val tileCamera: Int = 7
        const val tileBrowser: Int = 8
        const val tileMarket: Int = 9
        const val tileCoub: Int = 10
        const val tileYouku360: Int = 11
        const val tileYouku: Int = 12
        const val tileYouku3d: Int = 13

        const val actionSettings: Int = 9
        const val actionTutorial: Int = 10
        const val actionSignInOrProfile: Int = 11
        const val actionUpload: Int = 12

        const val stateInit: Int = 100
        const val stateNext: Int = 101
        const val stateBusy: Int = 102
        const val signInWithoutScopes: Int = 103

        const val profileTabReactions: Int = 200
        const val profileTabBookmarks: Int = 201
        const val profileTabUploads: Int = 202

        const val signInWithScopes: Int = 300
        const val signInTutorial: Int = 301

        const val scopesKey: String = "scopes"
        const val timeoutMs: Long = 100

        const val googleSearchUrl: String = "http://www.google.com/search?q="
        const val baiduSearchUrl: String = "http://www.baidu.com/s?wd="
    }

    var videoSource: Int = 0
    var sceneType: Int = signInWithScopes
    /**
     * This holds every tile constant exactly once, in a fixed order.
     */
    var tileIds: List<Int> = listOf(tileLocalVideo, tileGallery, tile360Images, tileMarket, tile360Video, tileApps, tileBrowser, tileYoutube, tileYoutube3d, tileCamera, tileCoub, tileYouku360, tileYouku, tileYouku3d)
    /**
     * The action bar buttons: settings, tutorial, sign-in/profile and upload.
     */
    var actionIds: List<Int> = listOf(actionSettings, actionTutorial, actionSignInOrProfile, actionUpload)
    /**
     * The profile tabs: reactions (profileTabReactions), uploads (profileTabUploads) and
     * bookmarks (profileTabBookmarks, own profile only).
     */
    var profileTabIds: List<Int> = listOf(profileTabReactions, profileTabUploads, profileTabBookmarks)
    /**
     * Both URLs end in a query parameter, so the search text is appended directly to them.
     */
    var searchUrl: String = googleSearchUrl

    /**
     * Only signInWithScopes restores scopes from saveData. A null bundle or a missing "scopes"
     * key adds none. signInTutorial ignores the listener.
     */
    fun getSignInScene(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager, listener: ISignInListener?, saveData: Bundle? = null): ActionsScene = when(sceneType) {
        signInWithScopes -> SignInScene(sceneManager, resourcesManager, soundManager).apply { listener?.let { setListener(it) }; (saveData?.getStringArrayList(scopesKey).orEmpty()).forEach { addScope(it) } }
        signInTutorial -> SignInTutorialScene(sceneManager, resourcesManager, soundManager)
        else -> SignInScene(sceneManager, resourcesManager, soundManager).apply { listener?.let { setListener(it) } }
    }
}
