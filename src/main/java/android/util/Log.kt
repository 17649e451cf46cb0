/*
 * Writes each log line to standard error with a level letter and tag prefix, always returning 0.
 */
package android.util

/** android.util.Log replacement that prints to stderr. */
object Log {
    fun d(tag: String, msg: String): Int { System.err.println("D/$tag: $msg"); return 0 }
    fun i(tag: String, msg: String): Int { System.err.println("I/$tag: $msg"); return 0 }
    fun w(tag: String, msg: String): Int { System.err.println("W/$tag: $msg"); return 0 }
    /**
     * Appends only the throwable's simple class name, e.g. w("Net", "failed", IOException) prints
     * "W/Net: failed (IOException)"; the message and stack trace are dropped, and null adds
     * nothing.
     */
    fun w(tag: String, msg: String, t: Throwable?): Int {
        return w(tag, "$msg${t?.let { " (${it.javaClass.simpleName})" } ?: ""}")
    }
    fun e(tag: String, msg: String): Int { System.err.println("E/$tag: $msg"); return 0 }
    fun e(tag: String, msg: String, t: Throwable?): Int {
        return e(tag, "$msg${t?.let { " (${it.javaClass.simpleName})" } ?: ""}")
    }
}
