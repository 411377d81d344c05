/*
 * Hosts the launcher's scene activity: on creation it reads stage and logging flags from manifest
 * meta-data, sets up crash reporting, VR mode, scene depth, skyboxes and sounds, then shows a
 * scene for an image or video handed in by an external intent, or else the logo scene. It
 * subscribes to the default EventBus as a sticky subscriber, so a configuration posted earlier is
 * still delivered and stored. That stored configuration lets a social sign-in request show the
 * sign-in scene. Media-button presses arrive as events and act as the Cardboard trigger, and the
 * listed services are started in onCreate and stopped in onDestroy.
 */
package `in`.bravebex.launcher

import android.app.Service
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.bravebex.gallery.ImageItem
import com.bravebex.main.environment.MainModuleConfigurationEvent
import com.bravebex.main.scenes.ExternalImageScene
import com.bravebex.main.scenes.ExternalVideoScene
import com.bravebex.main.scenes.LogoScene
import com.bravebex.main.services.upload.UploadService
import com.bravebex.market.data.MarketService
import com.bravebex.video.services.LocalVideosService
import com.google.vr.ndk.base.AndroidCompat
import de.greenrobot.event.EventBus
import `in`.bravebex.asia.R
import `in`.bravebex.common.events.CrashlyticsEvent
import `in`.bravebex.common.events.OrientationListenerEvent
import `in`.bravebex.common.framework.SceneActivity
import `in`.bravebex.common.services.UserInputService
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.coub.service.CoubService
import `in`.bravebex.launcher.events.HeadphoneButtonEvent
import `in`.bravebex.services.ShellSensorService
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialAuthRequestEvent
import `in`.bravebex.youtube.service.RemoteVideoApiService
import io.fabric.sdk.android.Fabric

open class MainActivity : SceneActivity(MainActivity.tracker) {

    /**
     * Set in onCreate and used in onDestroy to unregister the media-button receiver; it stays null
     * if onCreate never reached that point, and onDestroy then skips the unregister.
     */
    private var headphoneButtonComponent: ComponentName? = null

    /**
     * onCreate and onDestroy both loop over this one list, so a service added here is both started
     * and stopped.
     */
    private val services = listOf<Class<out Service>>(
        RemoteVideoApiService::class.java,
        CoubService::class.java,
        LocalVideosService::class.java,
        UserInputService::class.java,
        MarketService::class.java,
        UploadService::class.java
    )
    /**
     * Latest configuration from the bus; it is null until one arrives, and showMainScene keeps
     * retrying while it is null.
     */
    private var configurationEvent: MainModuleConfigurationEvent? = null

    /**
     * Reports the event key as a logged non-fatal exception; any failure inside the reporter is
     * printed and swallowed.
     */
    fun onEvent(event:CrashlyticsEvent){
        HLog.debug(MainActivity.TAG, "CrashlyticsEvent: ${event.key}")
        try {
            Crashlytics.logException(java.lang.RuntimeException(event.key))
        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Because the activity registers as sticky, a configuration posted before registration is
     * still delivered here.
     */
    fun onEvent(event:MainModuleConfigurationEvent){
        configurationEvent = event
    }

    /**
     * Starts the sensor service when the flag is on and stops it otherwise; the handler runs on
     * the main thread.
     */
    fun onEventMainThread(event:OrientationListenerEvent){
        HLog.debug(TAG, "OrientationListenerEvent: ${event.isEnabled}")
        try {
            if(event.isEnabled){
                startService(Intent(this, ShellSensorService::class.java))
            }else{
                stopService(Intent(this, ShellSensorService::class.java))
            }
        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Any non-null request switches to the sign-in scene, which is deferred while no configuration
     * has arrived.
     */
    fun onEventMainThread(event: SocialAuthRequestEvent?){
        try {
            if (event != null){
                showMainScene()
            }
        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Chooses by MIME type substring: image/jpeg opens the image scene and video/mp4 the video
     * scene. Any other type, a null type or a null intent returns false so the caller can show the
     * logo scene. True means a scene was attempted, not that it opened.
     */
    fun handleExternalIntent(intent: Intent?):Boolean {
        if(intent != null){
            val intentType = intent.type
            if (intentType != null) {
                if (intentType.contains("image/")) {
                    openExternalImage(intent)
                    return true
                } else if (intentType.contains("video/")) {
                    openExternalVideo(intent)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns one string per requested attribute, in the same order. A content URI is queried
     * directly; a file URI is looked up in searchSpace by matching its path against the DATA
     * column. Any other scheme, no matching row or a thrown query leaves every entry null, and
     * only the first row is read. The cursor is closed in finally on every path.
     */
    fun queryColumns(itemUri: Uri, searchSpace: Uri, attributes: Array<String>): Array<String?> {
        val response = arrayOfNulls<String>(attributes.size)

        val resolver = contentResolver
        var cursor: Cursor? = null
        try {
            cursor = if (itemUri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
                resolver.query(itemUri, attributes, null, null, null)
            } else if (itemUri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
                resolver.query(searchSpace, attributes, "${MediaStore.Images.ImageColumns.DATA}=? ", arrayOf(itemUri.path), null)
            } else {
                null
            }

            // A column missing from the cursor throws from getColumnIndexOrThrow and is caught
            // below, so earlier entries stay filled and later ones stay null.
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                for (i in attributes.indices) {
                    response[i] = cursor.getString(cursor.getColumnIndexOrThrow(attributes[i]))
                }
            }
        } catch (ex: Exception) {
            HLog.error(ex.message)
            ex.printStackTrace()
        } finally {
            cursor?.close()
        }
        return response
    }

    /**
     * A null data URI does nothing, and no scene is shown.
     */
    private fun openExternalImage(intent: Intent) {
        val data = intent.data
        if (data != null) {
            try {
                val properties = arrayOf(
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.HEIGHT
                )
                val values = queryColumns(data, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, properties)
                // The value indexes follow the order of properties. A null or non-numeric id,
                // width or height throws here, and only a first scene falls back to the logo.
                val imageItem = ImageItem(java.lang.Long.parseLong(values[0]), values[1], values[2], Integer.parseInt(values[3]), Integer.parseInt(values[4]))
                val scene = ExternalImageScene(sceneManager, resourcesManager, soundManager)
                scene.setImage(imageItem)
                // The first-scene extra is set in onCreate, so controls are refreshed for a launch
                // intent and not for a later onNewIntent that lacks the extra.
                if (intent.getBooleanExtra("IS_THE_FIRST_SCENE", false)) {
                    scene.refreshControls()
                }
                sceneManager.showSceneDefault(scene)
            } catch (ex: Exception) {
                HLog.debug(TAG, ex.toString())
                if (intent.getBooleanExtra("IS_THE_FIRST_SCENE", false)) {
                    sceneManager.showSceneDefault(LogoScene(sceneManager, resourcesManager, soundManager))
                }
            }

        }
    }

    /**
     * No numeric parsing happens here, so the path and title come straight from the query and may
     * be null when passed to the scene.
     */
    private fun openExternalVideo(intent: Intent) {
        try {
            val data = intent.data
            if (data != null) {
                val properties = arrayOf(MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.TITLE)
                val values = queryColumns(data, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, properties)
                val scene = ExternalVideoScene(sceneManager, resourcesManager, soundManager)
                scene.setVideoSource(values[0], values[1])
                if (intent.getBooleanExtra("IS_THE_FIRST_SCENE", false)) {
                    scene.applyMode()
                }
                sceneManager.showSceneDefault(scene)
            }
        } catch (ex: Exception) {
            HLog.debug(TAG, ex.toString())
        }
    }

    /**
     * An external intent that arrives while the activity runs opens its scene over the current
     * one; an unmatched type is ignored and the current scene stays.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleExternalIntent(intent)
    }

    /**
     * With a stored configuration it asks it for the sign-in scene and shows it. Otherwise it
     * reposts itself after timeoutMs on the calling thread's looper, repeating until a
     * configuration arrives.
     */
    private fun showMainScene(){
        if(configurationEvent != null){
            val scene = configurationEvent!!.getSignInScene(sceneManager, resourcesManager, soundManager, null)
            sceneManager.showSceneDefault(scene)
        }else{
            // The configuration has not arrived yet, so try again later
            Handler().postDelayed({
                try {
                    showMainScene()
                } catch (ex:Exception){
                    ex.printStackTrace()
                }
            }, MainModuleConfigurationEvent.timeoutMs)
        }
    }

    /**
     * Reads a string from the application's manifest meta-data. A missing bundle or key fails on
     * the null bundle or the !! check and is caught; every failure is logged and ends in the
     * fallback return, which never equals "true", so the flags in onCreate read as false.
     */
    private fun checkMetaTag(metadataName:String): String{
        try {
            val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val bundle = app.metaData
            val result: String = bundle.getString(metadataName)!!
            HLog.debug(TAG, "checkMetaTag: $metadataName value: $result")
            return result
        } catch (e: PackageManager.NameNotFoundException) {
            HLog.error(TAG, "Failed to load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            HLog.error(TAG, "Failed to load meta-data, NullPointer: " + e.message)
        } catch (ex:Exception){
            HLog.error(TAG, "Failed to load meta-data: " + ex.message)
        }
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HLog.debug(TAG, "onCreate: $this")
        // Both flags compare without regard to case, so "TRUE" also counts; any other value or a
        // missing tag means false.
        val isCI = "true".equals(checkMetaTag("in.bravebex.launchers.base.stage"), true)
        val isLogsOn = "true".equals(checkMetaTag("in.bravebex.launchers.base.logson"), true)
        `in`.bravebex.common.utils.Constants.isStageApk = isCI
        HLog.setEnabled(isLogsOn)
        sceneManager.setProfilingEnabled(false)


        // Crash reporting is initialised here with its core explicitly enabled.
        val crashlyticsKit = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder().disabled(false).build())
                .build()
        Fabric.with(this, crashlyticsKit)

        try {
            EventBus.getDefault().post(OrientationListenerEvent(false))
        } catch (ex:Exception){
            ex.printStackTrace()
        }

        // Puts the window into VR mode and requests sustained performance.
        AndroidCompat.setVrModeEnabled(this, true)
        AndroidCompat.setSustainedPerformanceMode(this, true)


        val resourcesManager = this.resourcesManager
        val sceneManager = this.sceneManager
        val audioManager = this.soundManager
        // Keeps the current scene distance as the default when the resource property is absent.
        `in`.bravebex.common.utils.Constants.sceneDistance = resourcesManager.getFloatProperty(Constants.defaultSceneZKey, `in`.bravebex.common.utils.Constants.sceneDistance)
        // This must follow the sceneDistance assignment, because it is derived from the value just read.
        `in`.bravebex.common.utils.Constants.farSceneZ = `in`.bravebex.common.utils.Constants.sceneDistance + Constants.defaultSceneDepth


        // Safe search defaults to on when the property is missing.
        SocialConstants.setSafeSearch(resourcesManager.getBooleanProperty(Constants.adultFilterKey, true))
        // Skyboxes are registered in order, so their positions are the indexes: the call with
        // separate left and right images is the sixth, index 5, which setDefaultSkyboxIndex
        // selects below.
        resourcesManager.addSkybox(R.drawable.skybox_1, R.drawable.skybox_1_tn, null)
        resourcesManager.addSkybox(R.drawable.skybox_sakae, R.drawable.skybox_sakae_tn, "(c) https://www.flickr.com/photos/vitroids/4062608870/")
        resourcesManager.addSkybox(R.drawable.skybox_station, R.drawable.skybox_station_tn, "(c) https://www.flickr.com/photos/rbs/4667456842/")
        resourcesManager.addSkybox(R.drawable.skybox_katedra, R.drawable.skybox_katedra_tn, "(c) https://www.flickr.com/photos/grzegorz_rogala/6589582409/")
        resourcesManager.addSkybox(R.drawable.skybox_kultorvet, R.drawable.skybox_kultorvet_tn, "(c) https://www.flickr.com/photos/stignygaard/23655539285/")
        resourcesManager.addSkybox(R.drawable.skybox_whand_left, R.drawable.skybox_whand_right, R.drawable.skybox_whand_tn, "http://www.geforce.com/hardware/technology/ansel/ansel-image-gallery")
        resourcesManager.addSkybox(R.drawable.skybox_theater, "Theater")
        resourcesManager.setDefaultSkyboxIndex(5)


        // The sounds are added first and then loaded together in one call with this activity as
        // context.
        audioManager.addSound("click.mp3")
        audioManager.addSound("click2.mp3")
        audioManager.addSound("camera_click.ogg")
        audioManager.loadSounds(this)

        var handledExternal = false
        // Only intents with a MIME type are tried. The extra tells the external scenes that they
        // are the first scene, and lets a failed image fall back to the logo scene.
        if (intent != null && intent.type != null) {
            intent.putExtra("IS_THE_FIRST_SCENE", true)
            handledExternal = handleExternalIntent(intent)
        }

        // If the intent type matched, the external scene replaces the logo scene. An image that
        // fails to open shows the logo scene itself.
        if (!handledExternal) {
            sceneManager.showSceneDefault(LogoScene(sceneManager, resourcesManager, audioManager))
        }

        try {
            // Registering as sticky delivers stored sticky events right away, such as a
            // main-module configuration posted before this activity started.
            EventBus.getDefault().registerSticky(this)
        } catch (ex:Exception){
            ex.printStackTrace()
        }

        // The receiver is registered with the audio manager for media-button events; the null-safe
        // cast skips the registration if the service is not an AudioManager.
        headphoneButtonComponent = ComponentName(this, ClickOnHeadphoneButtonBroadcastReceiver::class.java)
        val audioManage = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManage?.registerMediaButtonEventReceiver(headphoneButtonComponent)

        for (serviceClass in services) {
            startService(Intent(applicationContext, serviceClass))
        }
    }

    /**
     * Only a media-button action with key code 0 counts as a trigger; other keys are ignored.
     */
    fun onEvent(event:HeadphoneButtonEvent){
        if(Intent.ACTION_MEDIA_BUTTON == event.action && event.keyCode == 0){
            onCardboardTrigger()
        }
    }

    /**
     * Undoes onCreate in order: it unregisters the media-button receiver, drops the bus
     * subscription and stops every listed service before calling super.
     */
    override fun onDestroy() {
        if(headphoneButtonComponent != null){
            val audioManage = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManage?.unregisterMediaButtonEventReceiver(headphoneButtonComponent)
        }

        try {
            EventBus.getDefault().unregister(this)
        } catch (ex:Exception){
            ex.printStackTrace()
        }

        for (serviceClass in services) {
            stopService(Intent(this, serviceClass))
        }
        super.onDestroy()
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        /**
         * The SceneActivity constructor takes it through MainActivity.tracker, so it has to exist
         * before any instance is built; a companion value does.
         */
        private val tracker = FakeTrackerImplementation()
    }
}
