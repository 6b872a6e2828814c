/*
 * Counts of restored publications, annotations and files, returned together as one value.
 */
package com.solredor.app.data

data class BackupRestoreResult(
    val restoredPublications: Int,
    val restoredAnnotations: Int,
    val restoredFiles: Int
)
