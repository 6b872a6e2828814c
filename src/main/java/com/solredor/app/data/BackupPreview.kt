/*
 * Summary of a backup at a URI: creation time, item counts and app version string.
 */
package com.solredor.app.data

import android.net.Uri

data class BackupPreview(
    val uri: Uri,
    val createdAt: Long,
    val publicationCount: Int,
    val annotationCount: Int,
    val attachmentCount: Int,
    val appVersion: String
)
