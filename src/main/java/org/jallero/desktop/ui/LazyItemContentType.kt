/*
 * Does the same index-to-item lookup as LazyItemKey, but for content types, which may be null.
 */
package org.jallero.desktop.ui

/** Content-type provider keyed off the list index — see [LazyItemKey]. */
class LazyItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
