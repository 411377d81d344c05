/*
 * Runs Facebook video uploads and thumbnail lookups in a background Android service driven by
 * EventBus events, with each request executed on a cached thread pool. For an upload, it takes the
 * token from the last AuthenticatedEvent, sends the file in chunks through FacebookUploader while
 * posting progress events and updating a notification, then reads the video's picture back from
 * the Graph API and posts an UploadRequestEvent. All uploads share the foreground flag, the count
 * of active uploads and the notification id counter, and they change them only while holding the
 * service's lock. The first upload to take an id puts the service in the foreground, and the last
 * one to finish takes it out. onCreate registers the service on the bus, and onDestroy unregisters
 * it and shuts the pool down, after which new requests are dropped.
 */
package com.bravebex.main.services.upload

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.IBinder

import com.bravebex.main.R
import com.bravebex.main.component.FacebookUploader
import com.bravebex.main.services.upload.events.FacebookVideoThumbnailRequestEvent
import com.bravebex.main.services.upload.events.FacebookVideoThumbnailResponseEvent
import com.bravebex.main.services.upload.events.FileUploadProgressChangedEvent
import com.bravebex.main.services.upload.events.FileUploadRequestEvent
import com.bravebex.social.services.FacebookSecurityContext

import de.greenrobot.event.EventBus

import `in`.bravebex.common.utils.HLog
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.UploadRequestEvent
import `in`.bravebex.social.services.data.UploadData
import `in`.bravebex.social.services.network.Tools

import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

import org.json.JSONObject

class UploadService : Service {

    /**
     * Android creates services through the no-argument constructor, which uses the default bus;
     * the other constructor lets a caller supply a bus.
     */
    val eventBus: EventBus
    private var securityContext: FacebookSecurityContext? = null
    var notificationManager: NotificationManager? = null
    /**
     * This flag and activeUploads are read and written only inside synchronized blocks on the
     * service.
     */
    private var foreground = false
    private var activeUploads = 0

    /**
     * Each request runs on its own pooled thread, so several uploads can run at once.
     */
    private val executor = Executors.newCachedThreadPool()

    constructor() {
        eventBus = EventBus.getDefault()
    }

    constructor(eventBus: EventBus) {
        this.eventBus = eventBus
    }

    companion object {
        private val tag = UploadService::class.java.simpleName
    }

    /**
     * Ids start at 100 and are taken under the lock, so each upload gets its own id and 0 can mean
     * that no id was taken.
     */
    var nextNotificationId = 100

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        HLog.debug(tag, "onCreate()")
        super.onCreate()
        // Any failure here is only printed, in which case the service may be left unregistered or
        // without a notification manager.
        try {
            eventBus.register(this)
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        eventBus.unregister(this)
        executor.shutdown()
        super.onDestroy()
    }

    fun onEvent(event: AuthenticatedEvent) {
        // A phone sign-in's Digits context leaves none.
        securityContext = event.securityContext as? FacebookSecurityContext
    }

    fun onEvent(event: FileUploadRequestEvent) {
        // Once the pool is shut down, execute would throw, so the request is dropped instead.
        if (executor.isShutdown || executor.isTerminated) {
            return
        }

        executor.execute {
            val intent = Intent(this@UploadService, UploadService::class.java)
            // Tapping the notification uses this intent.
            val contentIntent = PendingIntent.getActivity(this@UploadService, 0, intent, 0)
            val notificationBuilder = Notification.Builder(this@UploadService)

            val file = File(event.filePath)
            var errorString: String? = null

            var notificationId = 0
            try {
                //create facebook uploader
                val token = securityContext?.facebookToken!!
                val uploader = FacebookUploader(token, file)

                uploader.initUpload()
                // Listeners hear that the upload has been initialised before any bytes are sent.
                eventBus.post(
                        FileUploadProgressChangedEvent(
                        event,
                        FileUploadProgressChangedEvent.typeNone
                )
                )

                //show notification about progress upload
                val icon = BitmapFactory.decodeResource(resources, R.drawable.icon)
                notificationBuilder.setContentTitle(resources.getString(R.string.upload_notification_title))
                val subText = String.format(
                        resources.getString(R.string.upload_notification_progress_text),
                        file.name
                )
                notificationBuilder.setContentText(subText)
                        .setOngoing(true).setSmallIcon(R.drawable.notification_small_icon)
                        .setLargeIcon(icon).setContentIntent(contentIntent)
                        .setProgress(100, 0, false)

                // Only the first upload to take an id while the service is not in the foreground
                // starts foreground mode; later ones post their own notification. For example, A
                // takes id 100 and starts foreground, then B takes 101 through notify, leaving
                // activeUploads at 2.
                synchronized(this@UploadService) {
                    notificationId = nextNotificationId++
                    activeUploads++
                    if (!foreground) {
                        startForeground(notificationId, notificationBuilder.build())
                        foreground = true
                    } else {
                        notificationManager!!.notify(notificationId, notificationBuilder.build())
                    }
                }

                //progress upload
                var totalSend = 0
                // Each chunk adds its size to totalSend, and the fraction sent becomes a
                // percentage on the progress bar. For example, 524288 of 2097152 bytes gives 0.25
                // and a bar at 25.
                while (uploader.hasPendingBytes()) {
                    val chunkSize = uploader.transferChunk()
                    totalSend += chunkSize
                    val progress = totalSend.toFloat() / file.length().toFloat()
                    eventBus.post(FileUploadProgressChangedEvent(event, totalSend, progress))

                    notificationBuilder.setProgress(100, (progress * 100).toInt(), false)
                    notificationManager!!.notify(notificationId, notificationBuilder.build())
                }

                //finish upload
                val videoId = uploader.finishUpload()
                // Listeners get the video id before the upload info is sent, and sendUploadInfo
                // runs inside the same try block.
                eventBus.post(FileUploadProgressChangedEvent(event, videoId))

                //send upload info to server
                sendUploadInfo(
                        token,
                        videoId,
                        event.title,
                        event.fileSize.toInt(),
                        event.resumable
                )
            } catch (e: IOException) {
                // IO failures post a fixed message, while runtime failures below post the
                // exception's own message.
                HLog.error(e)
                errorString = String.format(
                        resources.getString(R.string.upload_notification_error),
                        file.name
                )
                eventBus.post(
                        FileUploadProgressChangedEvent(
                        event,
                        "Can not upload video file. IO error occurred."
                )
                )
            } catch (e: RuntimeException) {
                errorString = String.format(
                        resources.getString(R.string.upload_notification_error),
                        file.name
                )
                HLog.debug(tag, e.message)
                eventBus.post(FileUploadProgressChangedEvent(event, e.message))
            } finally {
                //leave foreground mode when the last active upload ends
                synchronized(this@UploadService) {
                    // Foreground ends only when no other upload is still running, and the
                    // notifications are kept so each upload can post its final state.
                    // An upload that failed before taking an id still has 0, so it never
                    // stops foreground.
                    if (notificationId != 0 && --activeUploads == 0) {
                        stopForeground(false)
                        foreground = false
                    }
                }
            }

            // A null errorString means the try block finished, so the success text is shown;
            // otherwise the error text replaces it.
            if (errorString == null) {
                val text = String.format(
                        resources.getString(R.string.upload_notification_successfully),
                        file.name
                )
                notificationBuilder.setContentText(text)
            } else {
                notificationBuilder.setContentText(errorString)
            }

            // The final notification is no longer ongoing and has no progress bar, and it reuses
            // the upload's id so it replaces the progress notification.
            notificationBuilder.setOngoing(false).setProgress(0, 0, false)
            try {
                notificationManager!!.notify(notificationId, notificationBuilder.build())
            } catch (exception: IllegalArgumentException) {
                HLog.error(exception.message)
            }

        }
    }

    fun onEvent(event: FacebookVideoThumbnailRequestEvent) {
        if (executor.isShutdown || executor.isTerminated) {
            return
        }
        executor.execute {
            // The context is read once into a local, so a concurrent AuthenticatedEvent cannot
            // change it partway through.
            val securityContext = this@UploadService.securityContext
            val accessToken = securityContext?.facebookToken

            // Every case-sensitive "facebook:" is removed from the spec, so "facebook:123" becomes
            // "123".
            val videoId = event.description.spec.replace("facebook:", "", false)
            val url = String.format(
                    "https://graph.facebook.com/v2.8/%s?fields=picture&access_token=%s",
                    videoId,
                    accessToken
            )
            val result = Tools.fetchData(url, null, null)
            val code = result.code
            // The thumbnail URL is set only on a 200 response, and optString gives an empty string
            // when "picture" is missing.
            if (code == 200) {
                val videoData = JSONObject(result.body)
                event.description.thumbnailUrl = videoData.optString("picture")
            }

            // The response is posted whatever the result, so a requester always gets a reply
            // carrying its requestId and position.
            eventBus
                    .post(
                            FacebookVideoThumbnailResponseEvent(
                            event.requestId,
                            event.description,
                            event.position
                    )
                    )
        }
    }

    fun sendUploadInfo(token: String, videoId: Long, title: String, fileSize: Int, isResumable: Boolean) {
        val urlTemplate = "https://graph.facebook.com/v2.8/%s?fields=source,picture&access_token="
        val tokenSuffix = urlTemplate + token
        // The token is appended to the template first, and then the video id fills the %s. For
        // example, id 123 yields "…/v2.8/123?fields=source,picture&access_token=" followed by the
        // token.
        val url = String.format(tokenSuffix, videoId)
        val result = Tools.fetchData(url, null, null)
        val code = result.code
        when (code) {
            200 -> {
                val videoSource = JSONObject(result.body)
                val thumbnailUrl = videoSource.optString("picture")
                val types = ArrayList<String>()
                // Resumable uploads are tagged "360" and all others "2D".
                if (isResumable) {
                    types.add("360")
                } else {
                    types.add("2D")
                }
                val uploadData = UploadData(
                        "facebook:" + videoId.toString(),
                        title,
                        thumbnailUrl,
                        fileSize,
                        types
                )
                eventBus.post(UploadRequestEvent(110, 0, uploadData))
            }
            else -> HLog.error(tag, "Cannot send info about uploaded video " + videoId + " to server")
        }
    }
}
