package org.jallero

import java.io.File
import java.net.ServerSocket
import java.net.URL

/** The stand-ins of stubs/ on a free local port, started once for the whole test run. */
object Standins {
    val port: Int by lazy {
        val p = ServerSocket(0).use { it.localPort }
        val work = File("target/standins").apply { mkdirs() }
        // The stream clip that stubs/run.sh makes for runs, shorter here.
        if (!File(work, "clip.ts").exists()) ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
            "-i", "testsrc=size=320x240:rate=25", "-t", "3", "-c:v", "libx264", "-f", "mpegts", File(work, "clip.ts").path)
            .inheritIO().start().waitFor()
        val pb = ProcessBuilder("python3", "stubs/standins.py", "--port", "$p").redirectErrorStream(true)
        pb.environment()["STANDINS_DIR"] = work.absolutePath
        val proc = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        proc.inputStream.bufferedReader().readLine()
        p
    }
    val base: String get() = "http://127.0.0.1:$port"
    val clip: File get() = File("target/standins/clip.ts").also { port }

    /** How many requests the stand-ins had for [path]. */
    fun count(path: String): Int =
        Regex("\"${Regex.escape(path)}\": (\\d+)").find(URL("$base/stats").readText())?.groupValues?.get(1)?.toInt() ?: 0
}
