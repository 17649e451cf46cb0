/*
 * Maps Android Base64 calls onto java.util.Base64, ignoring every flag value.
 */
package android.util

/** Wraps java.util.Base64 with the Android API surface we use. */
object Base64 {
    const val DEFAULT = 0

    /**
     * The MIME decoder skips characters outside the alphabet, such as line breaks, instead of
     * throwing.
     */
    fun decode(s: String, @Suppress("UNUSED_PARAMETER") flags: Int): ByteArray =
        java.util.Base64.getMimeDecoder().decode(s)

    /**
     * Emits the standard alphabet with padding and no line breaks, whatever flags say.
     */
    fun encodeToString(b: ByteArray, @Suppress("UNUSED_PARAMETER") flags: Int): String =
        java.util.Base64.getEncoder().encodeToString(b)
}
