/*
 * Sensor service whose sideways-then-back rotation launches MainActivity.
 */
package `in`.bravebex.services

import `in`.bravebex.launcher.MainActivity
import `in`.bravebex.launcher.services.SensorServiceBase

class ShellSensorService : SensorServiceBase() {
    override val activityClass = MainActivity::class
}
