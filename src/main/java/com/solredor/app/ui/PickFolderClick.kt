/*
 * Click handler that passes the bound folder's id to the onPick callback.
 */
package com.solredor.app.ui

import com.solredor.app.data.CollectionEntity

class PickFolderClick(
    private val onPick: (String) -> Unit,
    private val folder: CollectionEntity,
) : () -> Unit {
    override fun invoke() = onPick(folder.id)
}
