/*
 * Declares the callback that a download reports its result through, plus a helper that keeps
 * per-file metadata as java.util.Properties text, so Properties handles escaping such as colons on
 * both read and write.
 */
package com.velvovik.adapters.promo

import java.io.File
import java.util.Properties

/** Receives the result of a CacheDownloader; implemented by the caller. */
interface CacheMetaStore {
    fun onDownloadResult(result: Int, message: String?, error: Throwable?)

    companion object {
        val metaAccess = MetaAccess
    }

    /** Keeps the .casMeta file beside each cache file as key=value text. */
    object MetaAccess {
        fun read(file: File): HashMap<String, String?> {
            val meta = HashMap<String, String?>()
            // A missing file yields an empty map rather than an error.
            if (!file.exists()) return meta
            val properties = Properties()
            file.inputStream().use { properties.load(it) }
            for (name in properties.stringPropertyNames()) {
                meta[name] = properties.getProperty(name)
            }
            return meta
        }

        fun write(file: File, meta: HashMap<String, String?>) {
            val properties = Properties()
            for ((key, value) in meta) {
                // Null values are dropped, so writing a null removes that key from the file.
                if (value != null) properties.setProperty(key, value)
            }
            file.outputStream().use { properties.store(it, null) }
        }
    }
}
