/*
 * Checkbox-style callback that appends the publication id to the shared selection on true and
 * removes it on false. Calling it with true twice appends the id twice, while false removes only
 * one occurrence.
 */
package com.solredor.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solredor.app.data.PublicationEntity

class BatchTemplateCheckedAction(
    private val selectedIds: SnapshotStateList<String>,
    private val publication: PublicationEntity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        val id = publication.id
        if (it) {
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }
    }
}
