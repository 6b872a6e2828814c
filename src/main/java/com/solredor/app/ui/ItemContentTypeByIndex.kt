/*
 * Adapts a per-publication content-type function to an index-based one over the captured list.
 */
package com.solredor.app.ui

import com.solredor.app.data.PublicationEntity

class ItemContentTypeByIndex(private val contentType: (PublicationEntity) -> Any?, private val items: List<PublicationEntity>) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
