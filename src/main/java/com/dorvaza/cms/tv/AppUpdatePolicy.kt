/*
 * Checks and adjusts update metadata held in TvAppUpdateInfo, and hashes downloaded files.
 * normalizeForCurrentVersion recomputes updateAvailable and mandatory for the running version.
 * requireValid then throws IllegalArgumentException at the first rule it breaks. fallback builds a
 * retry copy, and sha256 produces the digest that is compared with apkSha256.
 */
package com.dorvaza.cms.tv

import java.io.File
import java.net.URI
import java.security.MessageDigest

object AppUpdatePolicy {
    /**
     * Matches exactly 64 hex digits in either case, which is the length of a SHA-256 hex string.
     */
    private val sha256Pattern = Regex("^[a-fA-F0-9]{64}$")

    /**
     * Example: latest 42 with current 41 gives updateAvailable true and keeps mandatory, while
     * latest 41 sets both to false.
     */
    fun normalizeForCurrentVersion(info: TvAppUpdateInfo, currentVersionCode: Long): TvAppUpdateInfo {
        require(currentVersionCode > 0L) { "当前版本号无效" }
        // Disabled info needs no latestVersionCode, because the version comparison is skipped.
        if (!info.enabled) {
            return info.copy(
                updateAvailable = false,
                mandatory = false
            )
        }
        val latestVersionCode = requireNotNull(info.latestVersionCode) { "更新版本号缺失" }
        val updateAvailable = latestVersionCode > currentVersionCode
        return info.copy(
            updateAvailable = updateAvailable,
            mandatory = updateAvailable && info.mandatory
        )
    }

    /**
     * Expects updateAvailable to be set already, as normalizeForCurrentVersion does, and returns
     * the same instance.
     */
    fun requireValid(info: TvAppUpdateInfo, currentVersionCode: Long): TvAppUpdateInfo {
        require(info.enabled) { "更新服务尚未启用" }
        require(info.updateAvailable) { "当前已是最新版本" }
        val latestVersion = requireNotNull(info.latestVersionCode) { "更新版本号缺失" }
        require(latestVersion > currentVersionCode) { "更新版本号必须高于当前版本" }
        require(!info.latestVersionName.isNullOrBlank()) { "更新版本名称缺失" }
        val apkUrl = requireNotNull(info.apkUrl) { "更新地址缺失" }
        requireSafeHttpsUrl(apkUrl)
        // A fallback must pass the same URL rule and must differ from apkUrl.
        info.fallbackApkUrl?.let {
            requireSafeHttpsUrl(it)
            require(it != apkUrl) { "备用更新地址不能与主地址相同" }
        }
        val digest = requireNotNull(info.apkSha256) { "更新包校验值无效" }
        require(sha256Pattern.matches(digest)) { "更新包校验值无效" }
        require(info.apkSizeBytes == null || info.apkSizeBytes > 0L) { "更新包大小无效" }
        return info
    }

    /**
     * Clearing fallbackApkUrl makes a second call return null, so one manifest yields at most one
     * retry.
     */
    fun fallback(info: TvAppUpdateInfo): TvAppUpdateInfo? {
        val fallbackUrl = info.fallbackApkUrl ?: return null
        return info.copy(apkUrl = fallbackUrl, fallbackApkUrl = null)
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Turns each byte into two lowercase hex digits, so the byte -1 becomes ff.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * A missing scheme compares false here, and a malformed string makes URI throw
     * URISyntaxException instead.
     */
    private fun requireSafeHttpsUrl(value: String) {
        val uri = URI(value)
        require(
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        ) {
            "更新地址必须使用无凭据的 HTTPS"
        }
    }
}
