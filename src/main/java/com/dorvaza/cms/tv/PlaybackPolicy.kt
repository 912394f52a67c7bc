/*
 * Screens TV playback sources by protocol, provider and URL, and maps a protocol to its player
 * MIME type.
 */
package com.dorvaza.cms.tv

import java.net.URI

object PlaybackPolicy {
  private val protocols = setOf("HLS", "DASH", "MP4")
  private val providers = setOf("HLS", "M3U8", "DASH", "MP4")

  fun accepts(source: TvPlaySource): Boolean = source.protocol in protocols &&
    source.provider in providers &&
    try {
      val uri = URI(source.url)
      // Only an HTTPS URL with a host and no user info passes; a malformed URL throws and yields
      // false.
      uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null
    } catch (e: Exception) {
      false
    }

  fun mimeType(protocol: String): String = when (protocol) {
    "HLS" -> "application/x-mpegURL"
    "MP4" -> "video/mp4"
    "DASH" -> "application/dash+xml"
    else -> throw IllegalArgumentException("不支持的电视端播放协议: $protocol")
  }
}
