/*
 * invoke(i) yields the lazy-list key by applying the key lambda to items[i].
 */
package com.solredor.app.ui

import com.solredor.app.data.CollectionEntity

class FolderManagerItemKey(
    private val key: (Pair<CollectionEntity, Int>) -> Any,
    private val items: List<Pair<CollectionEntity, Int>>,
) : (Int) -> Any
{
    override fun invoke(i: Int): Any = key(items[i])
}
