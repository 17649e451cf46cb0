/*
 * Stand-in for Windows DPAPI (Crypt32Util.cryptProtectData / cryptUnprotectData) off Windows, for
 * runs and tests here only: the player uses it when started with -Dflex.seal=stubs.SealStandIn.
 * Sealing is bound to this user and this machine: the AES-GCM key comes from the machine id, the
 * user name and a random secret made once in the user's home (readable by that user alone), so
 * no key stands in the project.
 */
package stubs

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.function.BiFunction
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SealStandIn : BiFunction<Boolean, ByteArray, ByteArray> {
    private val key: SecretKeySpec by lazy {
        val secret = File(System.getProperty("user.home"), ".flex-seal.key")
        if (!secret.exists()) {
            secret.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
            Files.setPosixFilePermissions(secret.toPath(), PosixFilePermissions.fromString("rw-------"))
        }
        val machine = listOf("/etc/machine-id", "/var/lib/dbus/machine-id").map(::File)
            .firstOrNull { it.canRead() }?.readText()?.trim().orEmpty()
        val d = MessageDigest.getInstance("SHA-256")
        d.update(machine.toByteArray()); d.update(System.getProperty("user.name").toByteArray()); d.update(secret.readBytes())
        SecretKeySpec(d.digest(), "AES")
    }

    /** (true, plain) seals; (false, sealed) opens, and throws when this user and machine can't. */
    override fun apply(protect: Boolean, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        return if (protect) {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            iv + c.doFinal(data)
        } else {
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
            c.doFinal(data, 12, data.size - 12)
        }
    }
}
