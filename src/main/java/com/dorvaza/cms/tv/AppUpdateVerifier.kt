/*
 * Checks a downloaded APK file against its update manifest and against the installed app. verify
 * applies the manifest rules, then file size and SHA-256, then the package name and version read
 * by PackageManager, and last the signing certificates. It throws IllegalArgumentException at the
 * first mismatch. The helper pairs choose the API 28+ or the older PackageManager fields.
 */
package com.dorvaza.cms.tv

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

class AppUpdateVerifier(private val context: Context) {
    /**
     * Returns normally only if every check passes, and the byte checks run before the archive is
     * parsed.
     */
    fun verify(file: File, info: TvAppUpdateInfo) {
        AppUpdatePolicy.requireValid(info, BuildConfig.VERSION_CODE.toLong())
        require(file.isFile && file.length() > 0L) { "更新包不存在或为空" }
        info.apkSizeBytes?.let { expectedSize ->
            require(file.length() == expectedSize) { "更新包大小校验失败" }
        }
        val actualSha256 = AppUpdatePolicy.sha256(file)
        // Uses ignoreCase because the manifest may give uppercase hex while sha256 returns
        // lowercase.
        require(actualSha256.equals(info.apkSha256, ignoreCase = true)) { "更新包 SHA-256 校验失败" }

        val packageInfo = requireNotNull(archivePackageInfo(file)) { "无法读取更新包信息" }
        require(packageInfo.packageName == context.packageName) { "更新包应用标识不匹配" }
        val updateVersionCode = versionCode(packageInfo)
        // Example: a manifest with 42 and an archive built as 41 fails here.
        require(updateVersionCode == info.latestVersionCode) { "更新包版本与清单不一致" }
        require(updateVersionCode > BuildConfig.VERSION_CODE) { "更新包版本不高于当前版本" }

        val currentPackageInfo = installedPackageInfo()
        val updateSigners = signerDigests(packageInfo)
        val currentSigners = signerDigests(currentPackageInfo)
        // Comparing sets ignores order and duplicates, so any extra or missing certificate fails.
        require(updateSigners == currentSigners) { "更新包签名证书不匹配" }
    }

    @Suppress("DEPRECATION")
    private fun archivePackageInfo(file: File): PackageInfo? = context.packageManager.getPackageArchiveInfo(
        file.absolutePath,
        signatureFlags()
    )

    @Suppress("DEPRECATION")
    private fun installedPackageInfo(): PackageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        signatureFlags()
    )

    /**
     * Must take the same branch as signatures(), so the field that is read is the one this flag
     * filled.
     */
    @Suppress("DEPRECATION")
    private fun signatureFlags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        PackageManager.GET_SIGNATURES
    }

    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo): Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners ?: emptyArray()
    } else {
        info.signatures ?: emptyArray()
    }

    private fun signerDigests(info: PackageInfo): Set<String> {
        val digests = signatures(info).map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.toSet()
        // An empty set is refused, since two packages with no readable signers would otherwise
        // compare equal.
        require(digests.isNotEmpty()) { "无法读取应用签名证书" }
        return digests
    }

    /**
     * On API 28+ longVersionCode includes the major part, and older versions widen the int.
     */
    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        info.versionCode.toLong()
    }
}
