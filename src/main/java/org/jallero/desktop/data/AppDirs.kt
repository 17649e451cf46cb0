/*
 * Picks the app data directory once, on first access, from the OS name: Windows prefers APPDATA,
 * macOS uses Application Support, anything else uses .local/share.
 */
package org.jallero.desktop.data

import java.io.File

/** Per-OS data directory of the app; `flex.data.dir` overrides it. Created on first use. */
object AppDirs {
    val data: File by lazy {
        val os = System.getProperty("os.name").lowercase()
        val base =
            when {
                // Without APPDATA, the roaming folder under the home directory is used.
                os.contains("win") ->
                    System.getenv("APPDATA")?.let { File(it) } ?: File(System.getProperty("user.home"), "AppData/Roaming")
                os.contains("mac") -> File(System.getProperty("user.home"), "Library/Application Support")
                else -> File(System.getProperty("user.home"), ".local/share")
            }
        // The property replaces the whole path; nothing is appended to it.
        val path = System.getProperty("flex.data.dir") ?: File(base, "Flex Player").path
        // The result of mkdirs is ignored, so the File is returned even when creation fails.
        File(path).also { it.mkdirs() }
    }
}
