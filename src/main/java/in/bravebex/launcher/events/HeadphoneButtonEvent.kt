/*
 * Holds an action string and a key code together as one immutable value.
 */
package `in`.bravebex.launcher.events

class HeadphoneButtonEvent(val action: String, val keyCode: Int)
