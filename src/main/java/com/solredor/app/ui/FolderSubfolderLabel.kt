/*
 * Shows the label for creating a subfolder inside the given folder, with the folder's name in
 * quotes.
 */
package com.solredor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solredor.app.data.CollectionEntity

@Composable
fun FolderSubfolderLabel(folder: CollectionEntity) {
                                    Text("在“${folder.name}”中创建子文件夹")
                                }
