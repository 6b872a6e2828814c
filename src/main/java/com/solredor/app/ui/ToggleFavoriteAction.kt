/*
 * Forwards an id string to the view model's toggleFavorite.
 */
package com.solredor.app.ui

class ToggleFavoriteAction(private val viewModel: SolreDorViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.toggleFavorite(id)
    }
}
