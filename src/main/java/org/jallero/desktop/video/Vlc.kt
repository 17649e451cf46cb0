/*
 * Finds a folder holding the bundled libVLC, loads that native library through JNA and creates one
 * engine instance that is shared by all callers. dir checks candidate folders in order, and get
 * uses the first match to set the JNA search paths, load the library and start the engine. The
 * library and instance are cached in volatile fields, so later calls return the same pair straight
 * away.
 */
package org.jallero.desktop.video

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.io.File

/**
 * Shared access to the bundled libVLC engine, loaded from the bundled VLC folder.
 * Initialization never throws: on failure the reason is kept in [problem] and `null`
 * is returned.
 */
object Vlc {
    /**
     * Set together with inst, and only after libvlc_new succeeds, so get's fast path never sees
     * half a pair.
     */
    @Volatile private var lib: LibVlc? = null
    @Volatile private var inst: Pointer? = null
    /**
     * Cleared on success and replaced on each failed attempt, because a failed get leaves the
     * cache empty and the next call tries again.
     */
    @Volatile var problem: String? = null
        private set

    /** Where the bundled VLC files live: the installed app's resources folder, a custom
     *  `-Dflex.vlc.dir`, or `./vlc/<os>` / `./desktop/vlc/<os>` in development. */
    fun dir(): File? {
        val os = if ("mac" in System.getProperty("os.name").lowercase()) "macos" else "windows"
        // Order sets priority, since firstOrNull takes the first folder that has the engine;
        // listOfNotNull drops properties that are not set, and the relative folders resolve
        // against the working directory.
        val roots = listOfNotNull(
            System.getProperty("compose.application.resources.dir")?.let(::File),
            System.getProperty("flex.vlc.dir")?.let(::File),
            File("vlc/$os"),
            File("desktop/vlc/$os"),
        )
        val hasEngine = { d: File -> File(d, libName()).exists() || File(d, "lib/${libName()}").exists() }
        return roots.firstOrNull(hasEngine)
    }

    private fun libName(): String {
        val os = System.getProperty("os.name").lowercase()
        return when {
            "win" in os -> "libvlc.dll"
            "mac" in os -> "libvlc.dylib"
            else -> "libvlc.so"
        }
    }

    /** The (library, instance) pair, created lazily; `null` when the engine can't start. */
    @Synchronized
    fun get(): Pair<LibVlc, Pointer>? {
        // Returns the cached pair only when both fields are non-null; otherwise it falls through
        // and builds a new one.
        lib?.let { l -> inst?.let { i -> return l to i } }
        return runCatching {
            val root = dir() ?: error(
                "The video engine files are missing. Reinstall Flex Player from video-app.example."
            )
            val libDir = File(root, "lib").takeIf(File::isDirectory) ?: root
            // The path is registered under both names because JNA matches search paths by library
            // name.
            NativeLibrary.addSearchPath("vlc", libDir.absolutePath)
            NativeLibrary.addSearchPath("libvlc", libDir.absolutePath)
            if ("win" in System.getProperty("os.name").lowercase()) {
                // On Windows, load libvlccore by absolute path before libvlc.
                NativeLibrary.getInstance(File(libDir, "libvlccore.dll").absolutePath)
            }
            val library = Native.load(File(libDir, libName()).absolutePath, LibVlc::class.java)
            val args = arrayOf(
                "--no-video-title-show", "--no-snapshot-preview", "--no-stats",
                "--no-sub-autodetect-file", "--no-osd", "--quiet",
            )
            // The count passed is args.size, so it always matches the array.
            val instance = library.libvlc_new(args.size, args)
                ?: error("The video engine couldn't start.")
            lib = library
            inst = instance
            problem = null
            library to instance
        }.getOrElse {
            // Exceptions without a message still leave a readable reason in problem.
            problem = it.message ?: "The video engine couldn't start."
            null
        }
    }
}
