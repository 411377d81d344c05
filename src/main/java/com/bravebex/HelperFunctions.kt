/*
 * Runs an action and prints the stack trace of any Exception instead of rethrowing it.
 */
package com.bravebex

fun runSafely(action: () -> Unit) = try {
    action()
} catch (e: Exception) {
    e.printStackTrace()
}
