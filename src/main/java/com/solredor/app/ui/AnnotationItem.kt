/*
 * Draws one annotation as a row in a lazy list, with a type icon, the one-based page number, an
 * optional short note and a delete button. Tapping the row passes the entity to onJump, and the
 * delete button passes it to onDelete. The row only reads items and never changes the list itself.
 */
package com.solredor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solredor.app.data.AnnotationEntity
import com.solredor.app.data.AnnotationType

@Composable
fun LazyItemScope.AnnotationItem(
    items: List<AnnotationEntity>,
    index: Int,
    onJump: (AnnotationEntity) -> Unit,
    onDelete: (AnnotationEntity) -> Unit,
) {
    // index must lie within items, and both callbacks receive this same entity object.
    val entity = items[index]
    // clickable is applied before padding, so the 10dp vertical padding is also part of the touch
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onJump(entity) }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every type other than BOOKMARK shows the check icon.
        Icon(
            imageVector = when (entity.type) {
                AnnotationType.BOOKMARK -> Icons.Default.Bookmark
                else -> Icons.Default.CheckCircle
            },
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column all width left after the icon, spacer and button, which
        // keeps the delete button at the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // pageIndex is zero-based, so a pageIndex of 0 is shown as page 1.
            Text("第 ${entity.pageIndex + 1} 页")
            // A null note draws nothing, a non-null but empty note still adds an empty Text, and a
            // long note is cut to two lines with an ellipsis.
            entity.noteText?.let { text ->
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // The button only reports the entity, and removing it from items is left to whoever
        // supplies onDelete.
        TextButton(
            onClick = { onDelete(entity) },
        ) {
            Text("删除")
        }
    }
}
