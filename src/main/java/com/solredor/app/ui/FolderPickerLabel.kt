/*
 * Shows a folder's name as text, with a check mark in front when its id equals
 * currentCollectionId.
 */
package com.solredor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solredor.app.data.CollectionEntity

@Composable
fun FolderPickerLabel(currentCollectionId: String?, folder: CollectionEntity) {
                            Text(
                                buildString {
                                    // A null currentCollectionId never matches, so no folder gets
                                    // a mark; when the ids match, a folder named Work shows as "✓
                                    // Work".
                                    if (currentCollectionId == folder.id) {
                                        append("✓ ")
                                    }
                                    append(folder.name)
                                }
                            )
                        }
