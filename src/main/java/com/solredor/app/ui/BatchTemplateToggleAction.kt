/*
 * Flips one publication's membership in the shared selection list, removing its id if present and
 * appending it otherwise. Because it checks first, repeated calls alternate, and it never adds a
 * second copy of the id itself.
 */
package com.solredor.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solredor.app.data.PublicationEntity

class BatchTemplateToggleAction(
    private val selectedIds: SnapshotStateList<String>,
    private val publication: PublicationEntity,
) : () -> Unit {
    override fun invoke() {
        val id = publication.id
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
    }
}
