/*
 * Offers Android's JsonReader API by forwarding each call to one inner Gson reader, which owns the
 * stream position. Callers must pair begin and end calls and read a name before each object value,
 * as Gson enforces.
 */
package android.util

import java.io.Closeable
import java.io.Reader

/**
 * Thin shim over Gson's stream JsonReader that mirrors android.util.JsonReader,
 * exposing the same surface (beginArray, peek, nextString, …).
 */
class JsonReader(reader: Reader) : Closeable {
    private val r = com.google.gson.stream.JsonReader(reader)
    fun beginArray() { r.beginArray() }
    fun endArray() { r.endArray() }
    fun beginObject() { r.beginObject() }
    fun endObject() { r.endObject() }
    fun hasNext(): Boolean = r.hasNext()
    fun nextName(): String = r.nextName()
    fun nextString(): String = r.nextString()
    fun nextNull() { r.nextNull() }
    fun nextBoolean(): Boolean = r.nextBoolean()
    fun nextLong(): Long = r.nextLong()
    fun nextInt(): Int = r.nextInt()
    fun skipValue() { r.skipValue() }
    /**
     * Converts by constant name, so a Gson NAME token becomes NAME here; both enums must keep
     * identical names.
     */
    fun peek(): JsonToken = JsonToken.valueOf(r.peek().name)
    fun setLenient(on: Boolean) { r.isLenient = on }
    override fun close() { r.close() }
}
