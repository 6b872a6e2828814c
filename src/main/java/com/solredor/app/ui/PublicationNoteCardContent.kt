/*
 * Renders the body of one publication note card: a title row with a type chip, a preview of at
 * most two lines, and a row of Open or Edit, Export and Delete buttons. Whether templateId is
 * non-null decides the chip label, the preview text, the first button's label and what that button
 * does. The card holds no state of its own. It only writes to the three MutableState holders it is
 * given and forwards export and delete to callbacks, so the caller decides what those changes
 * show.
 */
package com.solredor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solredor.app.data.PublicationNoteEntity

@Composable
fun ColumnScope.PublicationNoteCardContent(
    note: PublicationNoteEntity,
    onExport: (PublicationNoteEntity) -> Unit,
    onDelete: (String) -> Unit,
    editingNote: MutableState<PublicationNoteEntity?>,
    showEditor: MutableState<Boolean>,
    structuredNote: MutableState<PublicationNoteEntity?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes weight 1f, which fills the space left in the row and keeps the chip
            // pinned at the end however long the title is.
            Text(
                note.title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            // Informational chip only; clicking it does nothing.
            AssistChip(
                onClick = {},
                label = { Text(if (note.templateId != null) "Structured" else "Markdown") },
                modifier = Modifier.height(28.dp)
            )
        }
        // Structured notes always show the same fixed string here rather than any of their own
        // content.
        Text(
            if (note.templateId != null) {
                "\u6309\u90e8\u5206\u8bb0\u5f55\u8bc1\u636e\u3001\u5224\u65ad\u548c\u7814\u7a76\u95ee\u9898"
            } else {
                // Newlines become spaces so a multi-line body fills both preview lines instead of
                // ending at its first line break.
                note.markdown.replace('\n', ' ')
            },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
        Row {
            TextButton(
                onClick = {
                    if (note.templateId != null) {
                        // Only structuredNote is set for structured notes, and showEditor is left
                        // unchanged.
                        structuredNote.value = note
                    } else {
                        // The note is stored before showEditor becomes true, so anything that
                        // appears on that flag can already read the note.
                        editingNote.value = note
                        showEditor.value = true
                    }
                }
            ) {
                Text(if (note.templateId != null) "Open" else "Edit")
            }
            TextButton(onClick = { onExport(note) }) {
                Text("Export")
            }
            // Only the id goes to onDelete, not the whole entity as with onExport.
            TextButton(onClick = { onDelete(note.id) }) {
                Text("Delete")
            }
        }
    }
}
