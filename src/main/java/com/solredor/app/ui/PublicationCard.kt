/*
 * Draws one library entry as a Material card and passes every tap back through callbacks; the card
 * keeps no state of its own. The favourite icon and its description follow item.favorite, so the
 * card shows a new state only when the caller supplies an updated item. statusLabel turns a
 * ReadingStatus into the text shown on the card.
 */
package com.solredor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solredor.app.data.PublicationEntity
import com.solredor.app.data.ReadingStatus

/**
 * One library row: title, authors and reading status, with the favourite toggle and the open and
 * details buttons.
 */
@Composable
fun PublicationCard(
    item: PublicationEntity,
    onOpen: (PublicationEntity) -> Unit,
    onDetails: (PublicationEntity) -> Unit,
    onToggleFavorite: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The authors line is left out entirely when the string is blank, rather than shown
            // empty.
            if (item.authors.isNotBlank()) Text(item.authors, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the status text take the free width, which pushes the buttons to
                // the row's end.
                Text("阅读状态：${statusLabel(item.readingStatus)}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Only the id is passed up; the caller is expected to change the stored flag and
                // recompose with the new item.
                IconButton(onClick = { onToggleFavorite(item.id) }) {
                    // The content description changes with the state, so screen readers announce
                    // the action that the tap will perform.
                    Icon(if (item.favorite) Icons.Default.Star else Icons.Default.StarBorder, if (item.favorite) "取消收藏" else "收藏")
                }
                TextButton(onClick = { onOpen(item) }) { Text("打开") }
                TextButton(onClick = { onDetails(item) }) { Text("详情") }
            }
        }
    }
}

/**
 * An exhaustive when over the enum with no else branch, so adding a ReadingStatus value will not
 * compile until it gets a label here.
 */
fun statusLabel(status: ReadingStatus): String = when (status) {
    ReadingStatus.UNREAD -> "未读"
    ReadingStatus.READING -> "在读"
    ReadingStatus.FINISHED -> "已读完"
    ReadingStatus.ARCHIVED -> "已归档"
}
