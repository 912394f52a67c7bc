// Stand-in for the part of the device's PackageManager that Robolectric lacks. Robolectric reads an
// APK archive's package name and version code, but not its signers: its JAR verifier needs native
// zip code. This reads them from the archive's v1 signature with the JDK's JarFile. It also installs
// this app as a release is installed: signed with the release key that signs the stand-in's update.
package com.dorvaza.cms.tv.stub

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.File
import java.security.KeyStore
import java.util.jar.JarFile

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageManagerStandIn : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        // As on a device, an archive whose signers can't be collected can't be parsed.
        val signers = runCatching { signers(File(archiveFilePath)) }.getOrNull() ?: return null
        return info.apply { signingInfo = signingInfo(signers) }
    }

    companion object {
        /** The certificates that signed every entry outside META-INF; null when any entry is unsigned or they differ. */
        private fun signers(archive: File): List<Signature>? = JarFile(archive, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                // An entry's signers are known, and its digest checked, once it has been read.
                jar.getInputStream(entry).use { it.readAllBytes() }
                entry.codeSigners?.map { Signature(it.signerCertPath.certificates.first().encoded) }?.toSet()
            }.distinct().singleOrNull()?.toList()
        }

        private fun signingInfo(signers: List<Signature>) = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }

        fun installAsRelease() {
            val password = "changeit".toCharArray()
            val release = KeyStore.getInstance("PKCS12").apply {
                File("target/release-key.p12").inputStream().use { load(it, password) }
            }.getCertificate("release")
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                signingInfo(listOf(Signature(release.encoded)))
        }
    }
}
