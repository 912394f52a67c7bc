/*
 * Keeps downloaded TV images on disk, one .img file per URL key, and deletes least recently used
 * files once their total size exceeds maxBytes. Callers write a download into a file from
 * newTemporaryFile, then pass it to commit with its URL; get returns the stored file later. Both
 * get and commit update the file's modified time, which trim uses as the recency order. The
 * methods that change the directory lock on this instance.
 */
package com.dorvaza.cms.tv

import java.io.File

internal class TvImageDiskCache(
    private val directory: File,
    private val maxBytes: Long
) {
    /**
     * Runs at construction, so a cache left over the limit or holding old partial downloads is
     * reduced before first use.
     */
    init {
        require(maxBytes > 0)
        synchronized(this) {
            ensureDirectory()
            trim()
        }
    }

    @Synchronized
    fun get(url: String): File? {
        val entry = entry(url)
        // Missing or zero-length entries count as misses and are deleted so they are never served.
        return if (entry.isFile && entry.length() > 0L) {
            entry.setLastModified(System.currentTimeMillis())
            entry
        } else {
            entry.delete()
            null
        }
    }

    @Synchronized
    fun newTemporaryFile(): File {
        ensureDirectory()
        return File.createTempFile("download-", ".part", directory)
    }

    @Synchronized
    fun commit(url: String, temporaryFile: File): File? {
        if (!temporaryFile.isFile || temporaryFile.length() <= 0L) {
            temporaryFile.delete()
            return null
        }
        ensureDirectory()
        val entry = entry(url)
        // An entry for this URL already exists, so the existing file is kept and the new download
        // is discarded.
        if (entry.isFile && entry.length() > 0L) {
            temporaryFile.delete()
            entry.setLastModified(System.currentTimeMillis())
            return entry
        }
        // Fall back to copying when the temporary file cannot be renamed into place.
        if (!temporaryFile.renameTo(entry)) {
            runCatching {
                temporaryFile.inputStream().use { input -> entry.outputStream().use { output -> input.copyTo(output) } }
            }.onFailure {
                entry.delete()
            }
            temporaryFile.delete()
        }
        // A failed rename or copy can leave no file or an empty one, which is discarded instead of
        // cached.
        if (!entry.isFile || entry.length() <= 0L) {
            entry.delete()
            return null
        }
        entry.setLastModified(System.currentTimeMillis())
        trim()
        return entry.takeIf(File::isFile)
    }

    internal fun entry(url: String): File = File(directory, "${TvImageUrlPolicy.cacheKey(url)}.img")

    private fun ensureDirectory() {
        check(directory.isDirectory || directory.mkdirs()) { "TV_IMAGE_CACHE_DIRECTORY_UNAVAILABLE" }
    }

    // Evicts least recently used entries until the cache fits, then removes stale partial downloads.
    private fun trim() {
        val entries = directory.listFiles()
            ?.filter { it.isFile && it.extension == "img" }
            ?.sortedBy { it.lastModified() }
            .orEmpty()
        var total = entries.sumOf { it.length() }
        // Oldest first: with maxBytes 100 and files of 60, 50 and 40 bytes, deleting the 60-byte
        // file leaves 90 and stops. A failed delete leaves the total unchanged.
        entries.forEach { entry ->
            if (total <= maxBytes) return@forEach
            val size = entry.length()
            if (entry.delete()) total -= size
        }
        directory.listFiles()?.filter { file ->
            file.isFile && file.extension == "part" &&
                System.currentTimeMillis() - file.lastModified() > TEMP_FILE_MAX_AGE_MS
        }?.forEach(File::delete)
    }

    private companion object {
        /**
         * One hour; .part files older than this are removed by trim.
         */
        const val TEMP_FILE_MAX_AGE_MS = 60 * 60 * 1000L
    }
}
