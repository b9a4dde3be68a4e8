/*
 * Declares the two log levels a download writes to: info and warning.
 */
package com.velvovik.adapters.promo

/** Receives CacheDownloader's log lines; implemented by the caller. */
interface DownloadLogger {
    fun info(message: String)

    fun warning(message: String)
}
