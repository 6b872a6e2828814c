/*
 * Click handler that writes the bound folder's id into the shared parentId state on each call.
 */
package com.solredor.app.ui

import androidx.compose.runtime.MutableState
import com.solredor.app.data.CollectionEntity

class SetFolderParentClick(
    private val folder: CollectionEntity,
    private val parentId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        parentId.value = folder.id
    }
}
