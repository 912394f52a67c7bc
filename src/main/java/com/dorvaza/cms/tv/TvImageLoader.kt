/*
 * Loads images into ImageViews from URLs, using a bitmap memory cache, a disk cache and a fixed
 * pool of worker threads. A public load call stores a request tag on the view, waits for layout to
 * settle to pick a decode size, then serves the bitmap from memory or hands the work to a worker.
 * That worker takes a per-key lock and goes through the disk cache to a validated HTTPS download,
 * then decodes a bitmap sampled down to the target size. Results go back on the main thread and
 * are applied only if the view's tag still matches, so a recycled view never shows a stale image.
 */
package com.dorvaza.cms.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object TvImageLoader {
    /**
     * Size limit passed to the disk cache when it is first created.
     */
    private const val DISK_CACHE_BYTES = 256L * 1024L * 1024L
    /**
     * Memory-cache bounds in bytes, which are applied to an eighth of the heap limit.
     */
    private const val MIN_MEMORY_CACHE_BYTES = 24L * 1024L * 1024L
    private const val MAX_MEMORY_CACHE_BYTES = 64L * 1024L * 1024L
    /**
     * Largest download accepted, checked against both the declared length and the bytes actually
     * read.
     */
    private const val MAX_IMAGE_BYTES = 16L * 1024L * 1024L
    private const val MAX_BACKDROP_DECODE_WIDTH = 640
    /**
     * Created lazily on first use, because building it needs a Context; volatile so the unlocked
     * read in diskCache sees a fully built instance.
     */
    @Volatile private var diskCache: TvImageDiskCache? = null

    fun load(view: ImageView, rawUrl: String?, onComplete: ((Boolean) -> Unit)? = null) {
        load(view, rawUrl, ImageVariant.STANDARD, onComplete)
    }

    fun loadBackdrop(view: ImageView, rawUrl: String?, onComplete: ((Boolean) -> Unit)? = null) {
        load(view, rawUrl, ImageVariant.BACKDROP, onComplete)
    }

    private fun load(
        view: ImageView,
        rawUrl: String?,
        variant: ImageVariant,
        onComplete: ((Boolean) -> Unit)?,
    ) {
        val url = TvImageUrlPolicy.resolve(rawUrl, BuildConfig.TV_API_BASE_URL)
        // The tag combines URL and variant, so the same URL requested as a different variant
        // counts as a new request.
        val tag = url?.let { "$it#${variant.name}" }
        // Set before any async work so that pending callbacks for an earlier request on this view
        // can tell they are stale.
        view.setTag(R.id.image_loader_url, tag)
        if (url == null) {
            view.setImageDrawable(null)
            onComplete?.invoke(false)
            return
        }
        // Posting defers the size lookup until after a pending layout pass, when view.width and
        // view.height are more likely to be set.
        view.post {
            // Drops this request if the view was rebound in the meantime.
            if (view.getTag(R.id.image_loader_url) != tag) return@post
            // Falls back from measured width to the layout width and then to a sixth of the
            // screen, e.g. 1920 px gives 320.
            val width = view.width.takeIf { it > 0 }
                ?: view.layoutParams?.width?.takeIf { it > 0 }
                ?: (view.resources.displayMetrics.widthPixels / 6).coerceAtLeast(1)
            // Without a size, height defaults to a 2:3 poster shape, e.g. width 320 gives 480.
            val height = view.height.takeIf { it > 0 }
                ?: view.layoutParams?.height?.takeIf { it > 0 }
                ?: (width * 3 / 2).coerceAtLeast(1)
            val decodeWidth = when (variant) {
                ImageVariant.STANDARD -> width
                ImageVariant.BACKDROP -> width.coerceAtMost(MAX_BACKDROP_DECODE_WIDTH)
            }.coerceAtLeast(1)
            val decodeHeight = when (variant) {
                ImageVariant.STANDARD -> height
                // Keeps the aspect ratio while capping the width, e.g. 1280x720 becomes 640x360.
                ImageVariant.BACKDROP -> (height.toLong() * decodeWidth / width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            }
            loadSized(view, url, tag, decodeWidth, decodeHeight, variant, onComplete)
        }
    }

    private fun loadSized(
        view: ImageView,
        url: String,
        requestToken: String?,
        targetWidth: Int,
        targetHeight: Int,
        variant: ImageVariant,
        onComplete: ((Boolean) -> Unit)?,
    ) {
        val sizedUrl = TvImageUrlPolicy.sizedUrl(url, targetWidth)
        // The key includes the decode size and variant because the same URL decoded at different
        // sizes gives different bitmaps.
        val key = "$sizedUrl#${targetWidth.coerceAtLeast(1)}x${targetHeight.coerceAtLeast(1)}#${variant.name}"
        // A memory hit is applied and reported synchronously on the calling thread.
        val memory = cache.get(key)
        if (memory != null) {
            view.setImageBitmap(memory)
            onComplete?.invoke(true)
            return
        }
        executor.execute {
            // One lock object per key, so concurrent requests for the same bitmap decode it once
            // and the rest find it in the cache.
            val requestLock = requestLocks.computeIfAbsent(key) { Any() }
            val decoded = try {
                synchronized(requestLock) {
                    // Checks the cache again under the lock, because another worker may have
                    // filled it while this one waited.
                    cache.get(key) ?: loadBitmap(view, sizedUrl, targetWidth, targetHeight)?.also { cache.put(key, it) }
                }
            } finally {
                // Two-argument remove deletes the entry only if it is still this lock object.
                requestLocks.remove(key, requestLock)
            }
            main.post {
                // Neither the image nor the callback is applied if the view now belongs to a
                // different request.
                if (view.getTag(R.id.image_loader_url) == requestToken) {
                    decoded?.let(view::setImageBitmap)
                    onComplete?.invoke(decoded != null)
                }
            }
        }
    }

    /**
     * The first decode reads only the dimensions; a file with no valid dimensions is deleted from
     * disk so it is fetched again next time.
     */
    private fun loadBitmap(view: ImageView, url: String, targetWidth: Int, targetHeight: Int): Bitmap? {
        val file = cachedFile(view, url) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            file.delete()
            return null
        }
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = TvImageUrlPolicy.sampleSize(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }

    /**
     * Same double-checked, per-URL locking as loadSized, so parallel misses on one URL download it
     * once.
     */
    private fun cachedFile(view: ImageView, url: String): File? {
        val cache = diskCache(view)
        cache.get(url)?.let { return it }
        val requestLock = downloadLocks.computeIfAbsent(url) { Any() }
        return try {
            synchronized(requestLock) {
                cache.get(url) ?: download(cache, url)
            }
        } finally {
            downloadLocks.remove(url, requestLock)
        }
    }

    private fun download(cache: TvImageDiskCache, url: String): File? {
        // Any failure in download yields null rather than an exception, because runCatching turns
        // failed require checks and I/O errors into null.
        val temporary = runCatching { cache.newTemporaryFile() }.getOrNull() ?: return null
        val committed = runCatching {
            val uri = URI(url)
            require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null)
            val connection = (uri.toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 10_000
                useCaches = true
                setRequestProperty("Accept", "image/webp,image/*")
                setRequestProperty("User-Agent", "LumenTV/${BuildConfig.VERSION_NAME}")
                // Closes the connection on any failed check before rethrowing, since the streaming
                // block's finally is never reached.
                try {
                    require(responseCode in 200..299)
                    // The final URL after redirects must still be a plain https URL.
                    require(this.url.toURI().let { it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrBlank() && it.userInfo == null })
                    // A missing content type is accepted; a declared length of -1 (unknown) also
                    // passes, leaving the byte count below as the real limit.
                    require(contentType.isNullOrBlank() || contentType.startsWith("image/", ignoreCase = true))
                    require(contentLengthLong <= MAX_IMAGE_BYTES)
                } catch (exception: Throwable) {
                    disconnect()
                    throw exception
                }
            }
            try {
                connection.inputStream.use { input ->
                    FileOutputStream(temporary).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var totalBytes = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            totalBytes += read
                            // Stops streaming once the body goes past the limit, whatever length
                            // the server declared.
                            require(totalBytes <= MAX_IMAGE_BYTES)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temporary.absolutePath, bounds)
            // Only files whose dimensions can be decoded are committed to the cache.
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            cache.commit(url, temporary)
        }.getOrNull()
        // A failed download leaves no temporary file behind.
        if (committed == null) temporary.delete()
        return committed
    }

    private fun diskCache(view: ImageView): TvImageDiskCache {
        diskCache?.let { return it }
        return synchronized(this) {
            diskCache ?: TvImageDiskCache(
                File(view.context.applicationContext.cacheDir, "tv-images-v1"),
                DISK_CACHE_BYTES,
            ).also { diskCache = it }
        }
    }

    /**
     * An eighth of the heap limit, clamped to the bounds, e.g. 256 MB gives 32 MB.
     */
    private fun memoryCacheBytes(): Int =
        (Runtime.getRuntime().maxMemory() / 8)
            .coerceIn(MIN_MEMORY_CACHE_BYTES, MAX_MEMORY_CACHE_BYTES)
            .toInt()

    private enum class ImageVariant {
        STANDARD,
        BACKDROP,
    }

    private val cache = object : LruCache<String, Bitmap>(memoryCacheBytes()) {
        // Measures entries in bytes so the LruCache limit is a byte budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val executor = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    private val requestLocks = ConcurrentHashMap<String, Any>()
    private val downloadLocks = ConcurrentHashMap<String, Any>()
}
