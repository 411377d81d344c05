/*
 * Hands a task to the executor only while it is neither shut down nor terminated.
 */
package com.bravebex

import java.util.concurrent.ExecutorService

public inline fun ExecutorService.executeIfActive(crossinline acton: () -> Unit) {
    if (!isShutdown && !isTerminated) {
        execute {
            acton()
        }
    }
}
