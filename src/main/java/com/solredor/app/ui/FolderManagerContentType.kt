/*
 * invoke(i) applies the content-type lambda to the folder-and-depth pair at items[i].
 */
package com.solredor.app.ui

import com.solredor.app.data.CollectionEntity

class FolderManagerContentType(
    private val contentType: (Pair<CollectionEntity, Int>) -> Any?,
    private val items: List<Pair<CollectionEntity, Int>>,
) : (Int) -> Any?
{
    override fun invoke(i: Int): Any? = contentType(items[i])
}
