/*
 * Checks, under Robolectric, three pieces that need the device: the parental PIN store's lock-out
 * timing and config clamping, the update verifier's refusals, and the API client's answers over
 * HTTPS. Each case starts with DeviceStandIns installed. The PIN case moves time through a clock
 * lambda that reads a local variable, so every lock-out figure follows from how far that variable
 * was advanced rather than from real waiting. The API case turns callback-style calls into Results
 * with await, which runs DeviceStandIns until the callback has fired.
 */
package com.dorvaza.cms.tv

import com.dorvaza.cms.tv.stub.DeviceStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyStore
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner

/** Rules that need the device: the PIN store, the update verifier and the API client over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    /**
     * A getter, so each use reads the application of the running Robolectric environment instead
     * of one captured when the test object was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every case, so each store, verifier and client below is built after
     * DeviceStandIns.install().
     */
    @Before
    fun setUp() = DeviceStandIns.install()

    @Test
    fun wrongPinsCostThirtySecondsFromTheFifthAndFiveMinutesFromTheTenth() {
        // Only differences between values of now matter below; the starting value just keeps the
        // clock away from zero.
        var now = 1_000_000L
        // The clock lambda reads now on every call, so each now += step moves the store's time
        // without any sleeping.
        val store = ParentalLockStore(context, clock = { now })
        // With no PIN set, a mode change is refused, and so is a five-digit PIN.
        assertThrows(IllegalArgumentException::class.java) { store.updateConfig(ParentalLockMode.ALWAYS, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { store.setPin("12345") }
        store.setPin("135790")
        // A PIN containing a letter is answered with Invalid, the same result as a wrong one.
        assertEquals(PinVerification.Invalid, store.verifyPin("12a456"))
        repeat(4) { assertEquals(PinVerification.Invalid, store.verifyPin("000000")) }
        assertEquals(PinVerification.Blocked(30_000), store.verifyPin("000000"))
        // Twelve seconds into a 30 s block the answer is Blocked(30_000 - 12_000 = 18_000), and
        // this is so even for the correct PIN.
        now += 12_000
        assertEquals(PinVerification.Blocked(18_000), store.verifyPin("135790"))
        now += 18_000
        // Once the block ends, each wrong PIN starts a new block. now is advanced by 30 s after
        // each call, so every call lands just as the block before it runs out. Four more such
        // calls each cost 30 s, and the next one costs 300_000 ms.
        repeat(4) { assertEquals(PinVerification.Blocked(30_000), store.verifyPin("000000").also { now += 30_000 }) }
        assertEquals(PinVerification.Blocked(300_000), store.verifyPin("000000"))
        now += 300_000
        // Once the five minutes are up the right PIN succeeds, and the next wrong PIN is plain
        // Invalid, not Blocked.
        assertEquals(PinVerification.Success, store.verifyPin("135790"))
        assertEquals(PinVerification.Invalid, store.verifyPin("000000"))

        // Out-of-range minutes are clamped into the day: -5 becomes 0 and 2000 becomes 23*60+59 =
        // 1439.
        store.updateConfig(ParentalLockMode.SCHEDULED, -5, 2000)
        assertEquals(ParentalLockConfig(ParentalLockMode.SCHEDULED, 0, 23 * 60 + 59), store.config())
        // disable removes the PIN and resets the config to its defaults. After that, verifying
        // even the old PIN reports SecurityError rather than Invalid.
        store.disable()
        assertFalse(store.hasPin())
        assertEquals(ParentalLockConfig(), store.config())
        assertEquals(PinVerification.SecurityError, store.verifyPin("135790"))
    }

    @Test
    fun verifierRefusesAnApkOfTheWrongSizeDigestVersionOrSigner() {
        // By default the size and digest are the file's own, so each call changes one field and
        // returns the refusal message for that field alone.
        fun refusal(apk: File, versionCode: Long = 18, size: Long = apk.length(), sha: String = AppUpdatePolicy.sha256(apk)) =
            assertThrows(IllegalArgumentException::class.java) {
                AppUpdateVerifier(context).verify(apk, TvAppUpdateInfo(true, true, versionCode, "0.4.11", false, "https://u.example/a.apk", null, sha, size, null, null))
            }.message
        // The file holds the three bytes "apk", so a declared size of 4 fails the size check.
        val text = File(context.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals("更新包大小校验失败", refusal(text, size = 4))
        assertEquals("更新包 SHA-256 校验失败", refusal(text, sha = "b".repeat(64)))
        // When size and digest match, the text file is still refused because it cannot be read as
        // a package.
        assertEquals("无法读取更新包信息", refusal(text))
        // A readable package whose own version does not match the declared versionCode 19.
        assertEquals("更新包版本与清单不一致", refusal(File("target/update.apk"), versionCode = 19))

        // The stand-in's update signed with another key than the installed release's: the TLS one.
        val password = "changeit".toCharArray()
        // Loads the private key entry "cms" from the PKCS12 store under target, to sign with a key
        // other than the release one.
        val otherKey = KeyStore.getInstance("PKCS12").apply { File("target/cms-tls.p12").inputStream().use { load(it, password) } }
            .getEntry("cms", KeyStore.PasswordProtection(password)) as KeyStore.PrivateKeyEntry
        val foreign = File(context.cacheDir, "foreign.apk")
        // JarSigner writes a signed copy of the unsigned APK into cache. Size and digest default
        // to that copy's own values, so the refusal asserted next is the signer-certificate one.
        ZipFile("target/update-unsigned.apk").use { zip -> foreign.outputStream().use { JarSigner.Builder(otherKey).build().sign(zip, it) } }
        assertEquals("更新包签名证书不匹配", refusal(foreign))
    }

    /**
     * Passes call a callback that stores its Result. It then runs DeviceStandIns until a result
     * has arrived and asserts that idleUntil reported success before reading it.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        // The callback may fire during call or later; either way result is read only after
        // idleUntil returns.
        call { result = it }
        assertTrue(DeviceStandIns.idleUntil { result != null })
        return result!!
    }

    @Test
    fun apiClientReadsObjectsArraysPagesAndErrorsOverHttps() {
        val api = TvApiClient(context)
        assertEquals("山河故人", await { api.detail("s1", it) }.getOrThrow().card.title)
        assertEquals(listOf("HLS", "MP4"), await { api.movieSources("m1", it) }.getOrThrow().map { it.protocol })
        // An unknown id comes back as a failed Result carrying the message naming that id.
        assertEquals("未找到影片：nope", await { api.detail("nope", it) }.exceptionOrNull()!!.message)

        // The query has spaces around it, page is 0 and pageSize is 100; the page comes back as
        // page 1 with size 40.
        val clamped = await { api.catalog(query = "  星光 ", page = 0, pageSize = 100, callback = it) }.getOrThrow()
        assertEquals(listOf(1, 40), listOf(clamped.page, clamped.pageSize))
        assertEquals(listOf("c1"), clamped.items.map { it.id })
        // The list of media types contains a blank entry next to MOVIE. pageSize 0 comes back as
        // 1, so page 2 holds a single item of the 5 matches, and that item is a MOVIE.
        val filtered = await { api.catalog(mediaTypes = listOf("MOVIE", " "), genres = listOf("科幻"), page = 2, pageSize = 0, callback = it) }.getOrThrow()
        assertEquals(listOf(2, 1, 5), listOf(filtered.page, filtered.pageSize, filtered.total))
        assertTrue(filtered.items.single().mediaType == "MOVIE")
    }
}
