/*
 * Turns a list index into a key by applying key to the item there.
 */
package com.solredor.app.ui

private class AnnotationKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
