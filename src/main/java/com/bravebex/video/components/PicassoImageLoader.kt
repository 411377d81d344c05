/*
 * Loads images from a URL or a file through Picasso and hands the results to subclass hooks on the
 * main thread. load and loadFile build a Target per request, keep it in pendingTargets and post
 * the Picasso request to the main looper. Every request is resized to targetWidth by targetHeight,
 * center-cropped and decoded as RGB_565, with placeholderResId as both placeholder and error
 * image. The Target forwards the placeholder, the error drawable or the bitmap to onDrawableReady
 * or onBitmapReady, wrapped in runSafely. release drops the targets still held.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.video.R

import java.io.File
import java.util.HashSet

abstract class PicassoImageLoader(val resourcesManager: ResourcesManager) {
    private val picasso: Picasso = Picasso.with(resourcesManager.context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Picasso holds targets only weakly, so this set keeps each Target strongly reachable until it
     * finishes or release is called.
     */
    private val pendingTargets = HashSet<Target>()
    var targetWidth: Int = 128
    var targetHeight: Int = 128
    val placeholderResId = R.drawable.preview_icon


    /**
     * Catches any Exception from the action, prints the stack trace and logs the message only when
     * it is non-null.
     */
    fun runSafely(action: () -> Unit) {
        try {
            action.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
            e.message?.let { HLog.error(it) }
        }
    }

    private fun createTarget(viewControl: ViewControl): Target {
        return object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                // Posting to the main-looper handler makes the subclass hooks run on the main
                // thread.
                handler.post {
                    runSafely {
                        placeHolderDrawable?.let {
                            onDrawableReady(viewControl, it)
                        }
                    }
                }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                // The load has finished, so the strong reference is no longer needed;
                // onPrepareLoad keeps it because loading continues.
                pendingTargets.remove(this)

                handler.post {
                    runSafely {
                        errorDrawable?.let { onDrawableReady(viewControl, it) }
                    }
                }
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                pendingTargets.remove(this)

                handler.post {
                    runSafely {
                        bitmap?.let { onBitmapReady(viewControl, it) }
                    }
                }
            }
        }
    }

    fun load(viewControl: ViewControl, url: String) {
        val target = createTarget(viewControl)

        pendingTargets.add(target)
        // The request is built and started on the main thread, using the size fields as they are
        // when the post runs.
        handler.post {
            picasso
                .load(url)
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .resize(targetWidth, targetHeight)
                .centerCrop()
                .config(Bitmap.Config.RGB_565)
                .into(target)
        }
    }

    fun loadFile(viewControl: ViewControl, file: File) {
        val target = createTarget(viewControl)

        pendingTargets.add(target)
        handler.post {
            picasso
                .load(file)
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .resize(targetWidth, targetHeight)
                .centerCrop()
                .config(Bitmap.Config.RGB_565)
                .into(target)
        }
    }

    fun release() {
        // This empties only the set; it does not cancel requests already given to Picasso.
        pendingTargets.clear()
    }

    protected abstract fun onDrawableReady(viewControl: ViewControl, drawable: Drawable)

    protected abstract fun onBitmapReady(viewControl: ViewControl, bitmap: Bitmap)
}
