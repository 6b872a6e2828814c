/*
 * Turns a per-publication key function into an index-based key lookup over the captured list.
 */
package com.solredor.app.ui

import com.solredor.app.data.PublicationEntity

class ItemKeyByIndex(private val key: (PublicationEntity) -> Any, private val items: List<PublicationEntity>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
