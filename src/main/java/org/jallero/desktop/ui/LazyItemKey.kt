/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package org.jallero.desktop.ui

/** Key provider for a lazy list: maps an index to the key of the item at that index. */
class LazyItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
