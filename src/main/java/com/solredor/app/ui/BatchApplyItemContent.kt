/*
 * Draws one selectable row of a lazy list for the entity at index i: a checkbox followed by its
 * title, cut to two lines with an ellipsis. Selection is held in the shared selectedIds list by
 * entity id. Tapping the row hands the list and entity to BatchTemplateToggleAction, and the
 * checkbox hands them to BatchTemplateCheckedAction.
 */
package com.solredor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.solredor.app.data.PublicationEntity

class BatchApplyItemContent(
    private val items: List<PublicationEntity>,
    private val selectedIds: SnapshotStateList<String>,
) {
    @Composable
operator fun invoke(scope: LazyItemScope, i: Int) {
            val entity = items[i]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(selectedIds, entity) {
                            BatchTemplateToggleAction(selectedIds, entity)
                        }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reading the snapshot list during composition makes the row recompose when
                // selectedIds changes.
                val checked = selectedIds.contains(entity.id)
                Checkbox(
                    checked = checked,
                    onCheckedChange = remember(selectedIds, entity) {
                        BatchTemplateCheckedAction(selectedIds, entity)
                    }
                )
                Text(
                    text = entity.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
