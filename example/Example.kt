/*
 * Runs one download of args[0] into args[1] on a separate thread and blocks until the downloader's
 * callback fires. It then prints the result code, the message and the file's size at that moment;
 * the latch is the only link between the two threads.
 */
package com.velvovik.adapters.promo.example

import com.velvovik.adapters.promo.CacheDownloader
import com.velvovik.adapters.promo.CacheMetaStore
import com.velvovik.adapters.promo.DownloadLogger
import java.io.File
import java.util.concurrent.CountDownLatch

/** Downloads args[0] into the cache file args[1] and prints the result. */
fun main(args: Array<String>) {
    val cacheFile = File(args[1])
    val done = CountDownLatch(1)
    val target = object : CacheMetaStore {
        override fun onDownloadResult(result: Int, message: String?, error: Throwable?) {
            println("result: $result, message: $message, length: ${cacheFile.length()}")
            done.countDown()
        }
    }
    val logger = object : DownloadLogger {
        override fun info(message: String) = println("info: $message")

        override fun warning(message: String) = println("warning: $message")
    }
    Thread(CacheDownloader(args[0], cacheFile, target, logger), "download").start()
    // Blocks forever if the callback never runs.
    done.await()
}
