/*
 * Holds the TV app update check result: availability, mandatory flag, and the APK's URLs, SHA-256
 * digest, size and notes.
 */
package com.dorvaza.cms.tv

data class TvAppUpdateInfo(
  val enabled: Boolean,
  val updateAvailable: Boolean,
  val latestVersionCode: Long?,
  val latestVersionName: String?,
  val mandatory: Boolean,
  val apkUrl: String?,
  val fallbackApkUrl: String?,
  val apkSha256: String?,
  val apkSizeBytes: Long?,
  val releaseNotes: String?,
  val publishedAt: String?,
)
