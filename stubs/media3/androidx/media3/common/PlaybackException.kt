// Stand-in for media3's PlaybackException (androidx.media3 is not served here).
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    val errorCodeName: String get() = "ERROR_CODE_$errorCode"
}
