/*
 * Renders the publication at a list index as a card, passing open and details callbacks through
 * with a favorite toggle bound to the view model.
 */
package com.solredor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solredor.app.data.PublicationEntity

class PublicationItemContent(private val items: List<PublicationEntity>, private val onOpen: (PublicationEntity) -> Unit, private val onDetails: (PublicationEntity) -> Unit, private val viewModel: SolreDorViewModel) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Keyed on viewModel, so recomposition reuses one action instance.
        val onToggleFavorite = remember(viewModel) { ToggleFavoriteAction(viewModel) }
        PublicationCard(items[index], onOpen, onDetails, onToggleFavorite)
    }
}
