/*
 * Token kinds returned by JsonReader.peek, named to match Gson's tokens one for one.
 */
package android.util

/** Mirror of android.util.JsonToken for source-compat. */
enum class JsonToken {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT,
    NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
