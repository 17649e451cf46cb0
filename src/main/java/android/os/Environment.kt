/*
 * Resolves the data directory from the JVM user.home property, read anew on each access.
 */
package android.os

import java.io.File

/**
 * Desktop compat shim. On desktop, treat the user home directory as the
 * data dir returned by [Environment.getDataDirectory].
 */
object Environment {
    @JvmStatic fun getDataDirectory(): File = File(System.getProperty("user.home"))
}
