/*
 * Turns a string into tagged Base64 text that only the same Windows user on the same machine can
 * turn back, using DPAPI through JNA. seal encodes the text as UTF-8, protects it and prefixes the
 * tag. open checks the tag and platform, strips the tag, decodes and unprotects, and any exception
 * becomes null.
 */
package org.jallero.desktop.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import java.util.function.BiFunction

/**
 * Seals secrets with the OS user-scope encryption of this device.
 *
 * On Windows this is DPAPI (`CryptProtectData`) through JNA's `Crypt32Util`: the ciphertext is
 * bound to the current Windows logon, so no passphrase is needed.
 *
 * Sealed values carry a version tag ("dpapi1:") so values from another scheme are recognised.
 * Opening never throws: a blob that can't be opened here simply yields null. Sealing off
 * Windows is not supported and throws, unless the system property `flex.seal` names a stand-in
 * class for DPAPI's two calls: (protect?, bytes) -> bytes.
 */
object Secrets {

  private const val TAG = "dpapi1:"

  @Suppress("UNCHECKED_CAST")
  private val standIn: BiFunction<Boolean, ByteArray, ByteArray>? = System.getProperty("flex.seal")?.let {
    Class.forName(it).getDeclaredConstructor().newInstance() as BiFunction<Boolean, ByteArray, ByteArray>
  }

  private val windows: Boolean =
    standIn != null || System.getProperty("os.name").lowercase().contains("win")

  private fun protect(b: ByteArray) = standIn?.apply(true, b) ?: Crypt32Util.cryptProtectData(b)
  private fun unprotect(b: ByteArray) = standIn?.apply(false, b) ?: Crypt32Util.cryptUnprotectData(b)

  /** Seals [plain] for this machine + user. Throws off Windows, where no seal exists yet. */
  fun seal(plain: String): String {
    check(windows) { "Saving a login on this system isn't ready yet." }
    // UTF-8 is used on both sides, so non-ASCII text opens exactly as it was sealed.
    val blob = protect(plain.toByteArray(Charsets.UTF_8))
    return TAG + Base64.getEncoder().encodeToString(blob)
  }

  /** Opens a sealed value, or null when it can't be opened here (wrong machine/user, corrupt,
   * different seal scheme, off-Windows). */
  fun open(sealed: String): String? = runCatching {
    // Tag and platform are checked before any decoding, so untagged values never reach Base64 or
    // DPAPI.
    if (!sealed.startsWith(TAG) || !windows) return@runCatching null
    val blob = Base64.getDecoder().decode(sealed.removePrefix(TAG))
    String(unprotect(blob), Charsets.UTF_8)
  }.getOrNull()
}
