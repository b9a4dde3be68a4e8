/*
 * Downloads one URL into a cache file on a background Runnable, resuming a partial file with HTTP
 * Range and If-Range when the sidecar metadata file allows it. run creates the parent directory,
 * then download loops: it checks connectivity, reuses a file already marked complete, sends the
 * request, checks status and Content-Range, writes metadata, streams the body to disk and marks
 * the metadata complete. Every stopping path posts a result code through
 * SdkEnvironment.executeOnMainThread to deliver, which sets the finished flag and notifies target.
 * Code 1 is sent on success, -1 on failure and 2 when isInternetAvailable is false.
 */
package com.velvovik.adapters.promo

import com.velvovik.sdk.base.SdkEnvironment
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.promisesBody
import okhttp3.internal.http.RealResponseBody
import okio.BufferedSink
import okio.GzipSource
import okio.Source
import okio.appendingSink
import okio.buffer
import okio.sink

class CacheDownloader(
    private val url: String,
    private val cacheFile: File,
    private val target: CacheMetaStore,
    private val logger: DownloadLogger
) : Runnable {

    /**
     * Set only in deliver, so it becomes true after a result has been handed to the main thread,
     * not when download returns.
     */
    private var finished: Boolean = false

    fun isFinished(): Boolean = finished

    override fun run() {
        logger.info("Download > Init $url\nto: $cacheFile")

        try {
            // Only an exception here aborts with -1; otherwise the download goes ahead.
            cacheFile.parentFile?.mkdirs()
        } catch (t: Throwable) {
            logger.warning("Create cache: $url failed: $t")
            dispatchResult(-1, "Create cache" + t.localizedMessage)
            return
        }

        download()
    }

    private fun download() {
        // Shared by the wrong-response retry and the socket-timeout retry, so together they allow
        // at most five retries, six attempts in all.
        var resendCount = 0
        // Sidecar path, e.g. "a.bin" gives "a.bin.casMeta"; it holds validators and the "Complete"
        // marker.
        val meta = File(cacheFile.path + ".casMeta")

        while (true) {
            // Declared per attempt so the finally block closes this attempt's resources before a
            // continue starts the next one.
            var call: Call? = null
            var response: Response? = null
            var input: Source? = null
            var output: BufferedSink? = null
            try {
                if (!SdkEnvironment.isInternetAvailable) {
                    dispatchResult(2, null)
                    break
                }
                val client = Network.getInstance()

                // Init start bytes offset: starts after the bytes already on disk.
                var offset = if (cacheFile.exists()) cacheFile.length() else 0L
                val metadata = CacheMetaStore.metaAccess.read(meta)

                // Check existing complete file
                if (offset > 0 && metadata["Complete"] == "1") {
                    logger.info("Download > Using cache dispatch existing file")
                    dispatchResult(1, "")
                    break
                }

                logger.info("Download > Connect begin")
                val request = Request.Builder().url(url)

                // Resume download 206 negotiation
                addResumeHeaders(offset, request, metadata)

                call = client.newCall(request.build())
                response = call.execute()
                val statusCode = response.code

                logger.info("Download > Connect done with code: $statusCode, Start download from bytes: $offset")

                // A 404 ends at once with no retry.
                if (statusCode == 404) {
                    dispatchResult(-1, "Not Found content")
                    break
                }

                // E.g. offset 1000 but the server answers 206 with "bytes 0-499/500": start 0
                // differs from 1000, so both files are deleted and the next pass requests from
                // zero. A 416 is handled the same way.
                if (needsFullDownload(offset, statusCode, response)) {
                    // Self-heal: remove stale cache and retry without resume
                    if (resendCount < 5) {
                        resendCount++
                        logger.warning("Download > Wrong response retry download #$resendCount")
                        cacheFile.delete()
                        meta.delete()
                        continue
                    }
                    throw DownloadException("Wrong response Code: $statusCode")
                }

                if (!response.isSuccessful) {
                    throw DownloadException("Response not Successful Code: $statusCode")
                }

                // Server did not resume the range – wipe old file and start fresh
                if (statusCode != 206) {
                    cacheFile.delete()
                    offset = 0L
                }

                // The fresh metadata written below lacks "Complete", so an interrupted stream is
                // resumed next time rather than reused as finished.
                meta.delete()

                // Content-Encoding check
                val headers = response.headers
                val contentEncoding = headers["Content-Encoding"]
                // Only gzip and identity are accepted; any other encoding wipes the cache, since
                // its bytes could not be decoded or resumed.
                if (contentEncoding != null &&
                    !contentEncoding.equals("gzip", true) &&
                    !contentEncoding.equals("identity", true)
                ) {
                    cacheFile.delete()
                    meta.delete()
                    throw IOException("Unknown Content Encoding: $contentEncoding")
                }

                // Values are null when the server omits a header; addResumeHeaders treats null as
                // no constraint.
                val savedMeta = HashMap<String, String?>()
                savedMeta["ETag"] = headers["ETag"]
                savedMeta["Last-Modified"] = headers["Last-Modified"]
                savedMeta["Content-Encoding"] = contentEncoding
                savedMeta["Accept-Ranges"] = headers["Accept-Ranges"]

                // save metadata
                CacheMetaStore.metaAccess.write(meta, savedMeta)

                if (!response.promisesBody()) {
                    throw IOException("Response body is null")
                }

                input = decodeBody(response).source()

                // STREAMING DOWNLOAD
                logger.info("Download > final offset = $offset")

                // Offset 0 truncates the file; otherwise new bytes append after those already on
                // disk.
                output = if (offset == 0L) cacheFile.sink().buffer() else cacheFile.appendingSink().buffer()

                var read: Long
                // Reads up to 2048 bytes per pass; emitCompleteSegments pushes full buffer
                // segments to the file, and the existence check aborts if the file is deleted
                // mid-stream.
                while (input.read(output.buffer, 2048).also { read = it } != -1L) {
                    if (!cacheFile.exists()) {
                        throw DownloadException("Cache file removed")
                    }
                    output.emitCompleteSegments()
                    offset += read
                }
                output.flush()

                logger.info("Download > Complete $offset byte $url")
                savedMeta["Complete"] = "1"
                CacheMetaStore.metaAccess.write(meta, savedMeta)

                dispatchResult(1, "")
                break
            } catch (t: Throwable) {
                // Retry on socket timeout
                if (t is SocketTimeoutException && resendCount < 5) {
                    resendCount++
                    logger.warning("Download > SocketTimeoutException retry download #$resendCount")
                    continue
                }

                // An I/O failure while offline reports 2 instead of -1.
                if (t is IOException && !SdkEnvironment.isInternetAvailable) {
                    dispatchResult(2, null)
                    return
                }

                logger.warning("Download > ${t.javaClass.name} ${t.localizedMessage}")

                dispatchResult(-1, t.localizedMessage)
                break
            } finally {
                // Cleanup
                try {
                    // Each close is isolated so one failure cannot skip the remaining cleanup.
                    response?.body?.close()
                } catch (ignored: Throwable) {
                }
                try {
                    call?.cancel()
                } catch (ignored: Throwable) {
                }
                try {
                    output?.close()
                } catch (ignored: Throwable) {
                }
                try {
                    input?.close()
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    private fun dispatchResult(result: Int, errorMessage: String?) {
        SdkEnvironment.executeOnMainThread { deliver(result, errorMessage) }
    }

    /**
     * Always requests identity encoding. Range is added only when the file exists, offset is above
     * zero, and the stored Accept-Ranges and Content-Encoding are absent or "bytes" and
     * "identity". If-Range uses ETag, else Last-Modified; with neither, Range is sent alone.
     */
    private fun addResumeHeaders(
        offset: Long,
        request: Request.Builder,
        metadata: HashMap<String, String?>,
    ) {
        // Request uncompressed
        request.addHeader("Accept-Encoding", "identity")

        // Resume only when a cache file exists
        if (!cacheFile.exists()) return

        val acceptRanges = metadata["Accept-Ranges"]
        if (acceptRanges != null && !acceptRanges.equals("bytes", ignoreCase = true)) {
            return
        }
        val contentEncoding = metadata["Content-Encoding"]
        if (contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)) {
            return
        }

        if (offset > 0L) {
            request.addHeader("Range", "bytes=$offset-")
        }

        var validator: String? = metadata["ETag"]
        if (validator.isNullOrEmpty()) {
            validator = metadata["Last-Modified"]
            if (validator.isNullOrEmpty()) {
                return
            }
        }
        request.addHeader("If-Range", validator)
    }

    /**
     * Wraps a gzip body in GzipSource with length -1, since the decoded size is unknown; any other
     * body is returned as is.
     */
    private fun decodeBody(response: Response): ResponseBody {
        val body = response.body
        val isGzip = "gzip".equals(response.header("Content-Encoding"), ignoreCase = true)

        if (isGzip && response.promisesBody() && body != null) {
            // Decompress the gzip stream manually
            return RealResponseBody(
                response.header("Content-Type"),
                -1L,
                GzipSource(body.source()).buffer()
            )
        }
        return response.body!!
    }

    /**
     * Runs on the main thread; the third argument to onDownloadResult is always null here.
     */
    private fun deliver(result: Int, message: String?) {
        finished = true
        target.onDownloadResult(result, message, null)
    }

    /**
     * True for 416 or for a 206 whose range start does not equal the local offset.
     */
    private fun needsFullDownload(offset: Long, statusCode: Int, response: Response): Boolean {
        return (statusCode == 206 && !isRangeMatching(response, offset)) || statusCode == 416
    }

    /**
     * Only unit and start are checked; end and total do not affect the result.
     */
    private fun isRangeMatching(response: Response, offset: Long): Boolean {
        val contentRange = ContentRange(response.headers["Content-Range"])
        return response.code == 206
                && "bytes".equals(contentRange.unit, ignoreCase = true)
                && contentRange.start >= 0L
                && offset == contentRange.start
    }

    private class ContentRange(header: String?) {
        val unit: String?
        val start: Long
        val end: Long
        val total: Long

        init {
            var parsedStart = -1L
            var parsedEnd = -1L
            var parsedTotal = -1L
            var parsedUnit: String? = null
            if (!header.isNullOrEmpty()) {
                var parts = header.trim().split(Regex("\\s+"))
                if (parts.size >= 2) {
                    parsedUnit = parts[0]
                    if (parts.size > 1 && parts[1].isNotEmpty()) {
                        parts = parts[1].split('/')
                        if (parts.size == 2) {
                            if (parts[0].isNotEmpty()) {
                                val range = parts[0].split('-')
                                if (range.size == 2 && range[0].isNotEmpty() && range[1].isNotEmpty()) {
                                    parsedStart = range[0].toLongOrNull() ?: -1L
                                    parsedEnd = range[1].toLongOrNull() ?: -1L
                                }
                            }
                            if (parts[1].isNotEmpty()) {
                                parsedTotal = parts[1].toLongOrNull() ?: -1L
                            }
                        }
                    }
                }
            }
            unit = parsedUnit
            start = parsedStart
            end = parsedEnd
            total = parsedTotal
        }
    }
}
