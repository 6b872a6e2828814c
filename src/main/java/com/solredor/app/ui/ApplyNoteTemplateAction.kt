/*
 * Exposes the view model's applyNoteTemplate as a two-argument function value, passing both
 * arguments through unchanged.
 */
package com.solredor.app.ui

import com.solredor.app.data.PublicationEntity

class ApplyNoteTemplateAction(private val viewModel: SolreDorViewModel) : (String, List<PublicationEntity>) -> Unit {
    override fun invoke(template: String, item: List<PublicationEntity>) { viewModel.applyNoteTemplate(template, item) }
}
