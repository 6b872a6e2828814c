/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.solredor.app.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
