/*
 * Tests the downloader against a local MockWebServer, with each case driven through download().
 * download() runs the downloader on a thread named worker and waits for its single callback.
 * partialCache seeds a three-byte cache file and its .casMeta text so the resume, reuse and
 * restart paths run. Where a case needs no network or a short read timeout, mockkObject replaces
 * SdkEnvironment or Network, and tearDown undoes the mocks.
 */
package com.velvovik.adapters.promo

import com.velvovik.sdk.base.SdkEnvironment
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkAll
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.jupiter.api.io.TempDir

class CacheDownloaderTest {
    /**
     * One server per test instance; its requestCount is cumulative, so counts in later steps of a
     * test include earlier requests.
     */
    private val server = MockWebServer()

    @TempDir
    lateinit var dir: File

    /**
     * Lazy because the TempDir field is injected after construction; an eager initializer would
     * read dir before it is set.
     */
    private val cache by lazy { File(dir, "cache/f.bin") }
    private val meta by lazy { File(cache.path + ".casMeta") }

    private class Result(val code: Int, val message: String?, val thread: String, val finished: Boolean)

    private val logger = object : DownloadLogger {
        override fun info(message: String) = println(message)

        override fun warning(message: String) = println(message)
    }

    @AfterTest
    fun tearDown() {
        unmockkAll()
        server.shutdown()
    }

    private fun download(): Result {
        val results = LinkedBlockingQueue<Result>()
        // Declared before the callback so the callback can read it; it is assigned before the
        // thread starts, so it is set when any callback runs.
        lateinit var downloader: CacheDownloader
        val target = object : CacheMetaStore {
            override fun onDownloadResult(result: Int, message: String?, error: Throwable?) {
                results.add(Result(result, message, Thread.currentThread().name, downloader.isFinished()))
            }
        }
        downloader = CacheDownloader(server.url("/f.bin").toString(), cache, target, logger)
        Thread(downloader, "worker").start()
        // Waits up to 20 seconds; with no callback, poll returns null and !! fails the test.
        return results.poll(20, TimeUnit.SECONDS)!!
    }

    private fun partialCache(metaText: String) {
        cache.parentFile.mkdirs()
        cache.writeText("hel")
        meta.writeText(metaText)
    }

    @Test
    fun freshDownloadReportsOnMainThread() {
        server.enqueue(MockResponse().setBody("hello").setHeader("ETag", "\"e1\""))
        val result = download()
        assertEquals(1, result.code)
        assertEquals("SdkMainThread", result.thread)
        assertTrue(result.finished)
        assertEquals("hello", cache.readText())
        assertEquals("1", CacheMetaStore.metaAccess.read(meta)["Complete"])
        assertEquals("\"e1\"", CacheMetaStore.metaAccess.read(meta)["ETag"])
    }

    @Test
    fun completeCacheIsReusedWithoutRequest() {
        // Complete=1 alone must be enough for no request to be sent and for the partial bytes to
        // be kept.
        partialCache("Complete=1\n")
        assertEquals(1, download().code)
        assertEquals(0, server.requestCount)
        assertEquals("hel", cache.readText())
    }

    @Test
    fun resumesWithIfRangeOrRestartsOnFullResponse() {
        partialCache("ETag=\"e1\"\n")
        // Content-Range starts at byte 3, matching the cached length, so "lo" is appended to give
        // hello.
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 3-4/5")
            .setBody("lo"))
        assertEquals(1, download().code)
        val request = server.takeRequest()
        assertEquals("bytes=3-", request.getHeader("Range"))
        assertEquals("\"e1\"", request.getHeader("If-Range"))
        assertEquals("hello", cache.readText())

        // Properties stores colons as backslash-colon; the value read back is unescaped before it
        // is sent as If-Range.
        partialCache("Last-Modified=Tue, 15 Dec 2026 10\\:00\\:00 GMT\n")
        // A 200 instead of a 206 replaces the partial file, giving hello rather than helhello.
        server.enqueue(MockResponse().setBody("hello"))
        assertEquals(1, download().code)
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", server.takeRequest().getHeader("If-Range"))
        assertEquals("hello", cache.readText())
    }

    @Test
    fun misalignedRangeRestartsFromZeroAndGivesUpAfterFiveRetries() {
        partialCache("ETag=\"e1\"\n")
        // The range starts at 0 although 3 bytes are cached, so the next request goes out without
        // Range and gets the whole body.
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-4/5")
            .setBody("hello"))
        server.enqueue(MockResponse().setBody("hello"))
        assertEquals(1, download().code)
        assertEquals("hello", cache.readText())
        server.takeRequest()
        assertNull(server.takeRequest().getHeader("Range"))

        partialCache("ETag=\"e1\"\n")
        // Six 416 replies: the first request plus five retries.
        repeat(6) { server.enqueue(MockResponse().setResponseCode(416)) }
        assertEquals(-1, download().code)
        // Two requests from the first half plus six here gives 8.
        assertEquals(8, server.requestCount)
    }

    @Test
    fun gzipBodyLandsDecompressed() {
        val gzipped = Buffer()
        // use closes the GzipSink, which writes the gzip trailer that the body needs.
        GzipSink(gzipped).buffer().use { it.writeUtf8("hello") }
        server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped))
        assertEquals(1, download().code)
        assertEquals("hello", cache.readText())
    }

    @Test
    fun failuresReportMinusOne() {
        server.enqueue(MockResponse().setResponseCode(404))
        val notFound = download()
        assertEquals(-1, notFound.code)
        assertEquals("Not Found content", notFound.message)

        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(-1, download().code)

        partialCache("ETag=\"e1\"\n")
        // An unsupported br encoding on a resume must end in -1 and remove both files.
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 3-4/5")
            .setHeader("Content-Encoding", "br").setBody("lo"))
        assertEquals(-1, download().code)
        assertFalse(cache.exists())
        assertFalse(meta.exists())
    }

    @Test
    fun noInternetReportsTwo() {
        mockkObject(SdkEnvironment)
        every { SdkEnvironment.isInternetAvailable } returns false
        assertEquals(2, download().code)
        assertEquals(0, server.requestCount)

        // The first check passes, so one request is sent; the server drops it, and the second
        // check reports no network, so the code is still 2.
        every { SdkEnvironment.isInternetAvailable } returnsMany listOf(true, false)
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        assertEquals(2, download().code)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun socketTimeoutIsRetried() {
        mockkObject(Network)
        // A 300 ms read timeout makes the NO_RESPONSE reply fail quickly, so the retry gets the
        // body.
        every { Network.getInstance() } returns OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build()
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setBody("hello"))
        assertEquals(1, download().code)
        assertEquals(2, server.requestCount)
        assertEquals("hello", cache.readText())
    }
}
