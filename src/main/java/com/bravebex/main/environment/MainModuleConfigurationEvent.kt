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
         * typeZero–typeThirteen name the shell tiles (typeIds) and, typeNine–typeTwelve, the action
         * bar buttons (requestIds); the other groups use their own ranges (100s, 200s, 300s).
         */
        const val typeZero: Int = 0
        const val typeOne: Int = 1
        const val typeTwo: Int = 2
        const val typeThree: Int = 3
        const val typeFour: Int = 4
        const val typeFive: Int = 5
        const val typeSix: Int = 6
        const val typeSeven: Int = 7
        const val typeEight: Int = 8
        const val typeNine: Int = 9
        const val typeTen: Int = 10
        const val typeEleven: Int = 11
        const val typeTwelve: Int = 12
        const val typeThirteen: Int = 13

        const val stateInit: Int = 100
        const val stateNext: Int = 101
        const val stateBusy: Int = 102
        const val stateDone: Int = 103

        const val requestSignIn: Int = 200
        const val requestSignUp: Int = 201
        const val requestRestore: Int = 202

        const val resultSuccess: Int = 300
        const val resultFailure: Int = 301

        const val scopesKey: String = "scopes"
        const val timeoutMs: Long = 100

        const val googleSearchUrl: String = "http://www.google.com/search?q="
        const val baiduSearchUrl: String = "http://www.baidu.com/s?wd="
    }

    var scopeIndex: Int = 0
    var sceneType: Int = resultSuccess
    /**
     * This holds every type constant exactly once, in a fixed order.
     */
    var typeIds: List<Int> = listOf(typeTwo, typeSix, typeFour, typeNine, typeThree, typeFive, typeEight, typeZero, typeOne, typeSeven, typeTen, typeEleven, typeTwelve, typeThirteen)
    /**
     * The action bar buttons: settings, tutorial, sign-in/profile and upload.
     */
    var requestIds: List<Int> = listOf(typeNine, typeTen, typeEleven, typeTwelve)
    /**
     * The profile tabs: reactions (requestSignIn), uploads (requestRestore) and bookmarks
     * (requestSignUp, own profile only).
     */
    var resultIds: List<Int> = listOf(requestSignIn, requestRestore, requestSignUp)
    /**
     * Both URLs end in a query parameter, so the search text is appended directly to them.
     */
    var searchUrl: String = googleSearchUrl

    /**
     * Only resultSuccess restores scopes from saveData. A null bundle or a missing "scopes" key
     * adds none. resultFailure ignores the listener.
     */
    fun getSignInScene(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager, listener: ISignInListener?, saveData: Bundle? = null): ActionsScene = when(sceneType) {
        resultSuccess -> SignInScene(sceneManager, resourcesManager, soundManager).apply { listener?.let { setListener(it) }; (saveData?.getStringArrayList(scopesKey).orEmpty()).forEach { addScope(it) } }
        resultFailure -> SignInTutorialScene(sceneManager, resourcesManager, soundManager)
        else -> SignInScene(sceneManager, resourcesManager, soundManager).apply { listener?.let { setListener(it) } }
    }
}
