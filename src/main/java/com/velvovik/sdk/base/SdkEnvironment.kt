/*
 * Combines a network check, which scans interfaces for one that is up and not loopback, with a
 * single worker thread that runs posted actions serially, so delivered results never overlap.
 */
package com.velvovik.sdk.base

import java.net.NetworkInterface
import java.util.concurrent.Executors

/** The SDK's view of its host: network state and the main thread that results are delivered on. */
object SdkEnvironment {
    /**
     * Daemon, so this thread never keeps the JVM from exiting on its own.
     */
    private val mainThread = Executors.newSingleThreadExecutor { action ->
        Thread(action, "SdkMainThread").apply { isDaemon = true }
    }

    /** True when some network interface other than loopback is up; false where none can be listed. */
    val isInternetAvailable: Boolean
        get() = try {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.any { it.isUp && !it.isLoopback } ?: false
        } catch (t: Throwable) {
            false
        }

    /** Runs action on the SDK's main thread, after the actions posted before it. */
    fun executeOnMainThread(action: () -> Unit) {
        mainThread.execute(action)
    }
}
