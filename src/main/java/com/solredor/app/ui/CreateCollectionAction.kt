/*
 * Forwards a collection name and an optional, nullable description to the view model's
 * createCollection.
 */
package com.solredor.app.ui

class CreateCollectionAction(private val viewModel: SolreDorViewModel) : (String, String?) -> Unit {
    override fun invoke(name: String, description: String?) { viewModel.createCollection(name, description) }
}
