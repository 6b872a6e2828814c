/*
 * Turns a per-entity content-type lambda into an index lookup: invoke(i) passes items[i] to it.
 */
package com.solredor.app.ui

import com.solredor.app.data.PublicationEntity

class BatchApplyContentTypeFunction(
    private val contentType: (PublicationEntity) -> Any?,
    private val items: List<PublicationEntity>,
) : (Int) -> Any?
{
    override fun invoke(i: Int): Any? = contentType(items[i])
}
