package org.jallero

import java.io.File
import java.net.ServerSocket
import java.net.URL

/** The stand-ins of stubs/ on a free local port, started once for the whole test run. */
object Standins {
    val port: Int by lazy {
        val p = ServerSocket(0).use { it.localPort }
        val work = File("target/standins").apply { mkdirs() }
        val pb = ProcessBuilder("python3", "stubs/standins.py", "--port", "$p").redirectErrorStream(true)
        pb.environment()["STANDINS_DIR"] = work.absolutePath
        val proc = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        proc.inputStream.bufferedReader().readLine()
        p
    }
    val base: String get() = "http://127.0.0.1:$port"

    /** How many requests the stand-ins had for [path]. */
    fun count(path: String): Int =
        Regex("\"${Regex.escape(path)}\": (\\d+)").find(URL("$base/stats").readText())?.groupValues?.get(1)?.toInt() ?: 0
}
