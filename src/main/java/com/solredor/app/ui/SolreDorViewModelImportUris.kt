/*
 * Imports each given URI through the repository in one view-model coroutine, showing each result
 * as it finishes.
 */
package com.solredor.app.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SolreDorViewModel.importUris(uris: List<Uri>) {
    viewModelScope.launch {
        // URIs are handled one at a time in list order; an empty list does nothing.
        uris.forEach { uri ->
            val result = repository.importUri(uri)
            showImportResult(result)
        }
    }
}
