/*
 * Watches device rotation and opens a subclass-chosen activity once the device has been turned
 * sideways and then back to a portrait position, then stops itself. onCreate builds an
 * OrientationEventListener and enables it only when the sensor can report orientation, and
 * onDestroy disables it. Each callback reduces the angle to a quarter turn and, only when that
 * quarter changes, advances a small state machine kept in the state field. The launch path calls
 * stopSelf, which leads to onDestroy and the listener's shutdown.
 */
package `in`.bravebex.launcher.services

import android.app.Service
import android.content.Intent
import android.hardware.SensorManager
import android.os.IBinder
import android.view.OrientationEventListener
import `in`.bravebex.common.utils.HLog
import kotlin.reflect.KClass

abstract class SensorServiceBase : Service() {
    private var orientationListener: OrientationEventListener? = null
    /**
     * 0 means waiting for a sideways turn and 1 means sideways was seen; 2 is set on launch, and
     * any value other than 0 or 1 is sent back to 0 by the else branch on the next change.
     */
    private var state: Int = 0
    /**
     * -1 matches no quarter turn (0..3), so the first reading always counts as a change.
     */
    private var orientation = -1

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        HLog.debug(tag, "onCreate()")
        orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(i: Int) {
                // Round the angle to the nearest quarter turn (0..3)
                val o = ((i + 45) / 90) % 4
                // Ignores readings that stay within the same quarter, so the state only moves on a
                // real turn.
                if (orientation != o) {
                    orientation = o
                    try {
                        // Launch the activity once the device is turned sideways and then back upright
                        when (state) {
                            0 -> {
                                // Quarters 1 and 3 are the sideways positions.
                                if (orientation != 0 && orientation != 2) {
                                    state = 1
                                }
                            }

                            1 -> {
                                if (orientation == 0 || orientation == 2) {
                                    state = 2
                                    val intent = Intent(
                                        this@SensorServiceBase,
                                        activityClass.java
                                    )
                                    intent.action = Intent.ACTION_MAIN
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                                    // A service is not an activity, so NEW_TASK is needed to start
                                    // an activity from it.
                                    intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                                    startActivity(intent)
                                    // Stopping ends up in onDestroy, which disables the listener.
                                    stopSelf()
                                }
                            }

                            else -> state = 0
                        }
                        HLog.debug(tag, "onOrientationChanged: $orientation state: $state")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        HLog.error(tag, e.toString())
                    }
                }
            }
        }
        startOrientationListener()
    }

    private fun startOrientationListener() {
        // Relies on onCreate assigning the listener before this call.
        val listener = orientationListener!!
        if (listener.canDetectOrientation()) {
            listener.enable()
        } else {
            // With no usable sensor, the service keeps running but never receives orientation
            // callbacks.
            orientationListener = null
        }
    }

    override fun onDestroy() {
        HLog.debug(tag, "onDestroy()")
        stopOrientationListener()
        super.onDestroy()
    }

    private fun stopOrientationListener() {
        orientation = -1
        orientationListener?.disable()
    }

    /**
     * The activity that the rotation gesture brings to the front.
     */
    abstract val activityClass: KClass<*>

    companion object {
        private val tag = SensorServiceBase::class.java.simpleName
    }
}
