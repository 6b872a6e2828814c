/*
 * Renders one row of the folder-manager lazy list as a full-width text button labelled by
 * FolderSubfolderLabel and indented by the folder's depth. Clicking it runs SetFolderParentClick,
 * which writes this folder's id into the shared parentId state.
 */
package com.solredor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solredor.app.data.CollectionEntity

class FolderManagerItemContent(
    private val items: List<Pair<CollectionEntity, Int>>,
    private val parentId: MutableState<String>,
) {
    @Composable
operator fun invoke(scope: LazyItemScope, i: Int) {
                        // Each entry pairs a folder with its nesting depth, and each level adds 16
                        // dp of start padding, so depth 2 gives 32 dp.
                        val (folder, depth) = items[i]
                        TextButton(
                            onClick = remember(folder) { SetFolderParentClick(folder, parentId) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = (depth * 16).dp),
                            content = {
                                FolderSubfolderLabel(folder)
                            },
                        )
                    }
}
