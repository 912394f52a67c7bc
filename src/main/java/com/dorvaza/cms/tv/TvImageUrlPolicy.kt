/*
 * Turns raw image references into absolute HTTPS URLs, adds a width query to the server's poster
 * URLs, and picks a power-of-two sample size for decoding. Relative paths are resolved against an
 * API base URL, and any result that is not an https URL with a host and no user info is rejected
 * as null.
 */
package com.dorvaza.cms.tv

import java.net.URI
import java.security.MessageDigest

internal object TvImageUrlPolicy {
    private val POSTER_WIDTHS = intArrayOf(256, 384, 768, 1280, 1920)
    private val LOCAL_POSTER_PATH = Regex("^/api/posters/[a-f0-9]{64}$")

    fun resolve(rawUrl: String?, apiBaseUrl: String): String? {
        // Null, empty or whitespace-only input resolves to null.
        val trimmed = rawUrl?.trim()?.ifEmpty { null } ?: return null
        return runCatching {
            val valueUri = URI(trimmed)
            val resolved = if (valueUri.isAbsolute) {
                valueUri
            } else {
                val base = URI("${apiBaseUrl.trimEnd('/')}/")
                if (trimmed.startsWith('/')) URI("${base.scheme}://${base.rawAuthority}").resolve(valueUri)
                else base.resolve(valueUri)
            }.normalize()
            require(resolved.scheme.equals("https", ignoreCase = true) && !resolved.host.isNullOrBlank() && resolved.userInfo == null)
            resolved.toASCIIString()
        }.getOrNull()
    }

    fun cacheKey(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // Lowercase hex of the SHA-256 digest, always 64 characters.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    fun sizedUrl(url: String, targetWidth: Int): String {
        val uri = runCatching { URI(url) }.getOrNull() ?: return url
        if (!LOCAL_POSTER_PATH.matches(uri.path.orEmpty())) return url
        // Picks the smallest listed width that covers the target, e.g. 500 gives 768; above 1920
        // it stays at 1920.
        val width = POSTER_WIDTHS.firstOrNull { it >= targetWidth.coerceAtLeast(1) }
            ?: POSTER_WIDTHS.last()
        val separator = if (uri.rawQuery.isNullOrBlank()) "?" else "&"
        return "$url${separator}w=$width"
    }

    fun sampleSize(sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int): Int {
        if (
            sourceWidth <= 0 ||
            sourceHeight <= 0 ||
            targetWidth <= 0 ||
            targetHeight <= 0
        ) return 1
        var sampleSize = 1
        // Doubles while the halved image still covers the target, e.g. 2000x3000 to 320x480 gives
        // 4.
        while (sourceWidth / (sampleSize * 2) >= targetWidth && sourceHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }
}
