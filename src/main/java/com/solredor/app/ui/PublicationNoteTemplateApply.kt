/*
 * Wraps one template choice as a no-argument function. Invoking it passes the template's id to
 * onApplyTemplate and then sets showTemplatePicker to false.
 */
package com.solredor.app.ui

import androidx.compose.runtime.MutableState

import com.solredor.app.data.NoteTemplateEntity

class PublicationNoteTemplateApply(
    private val onApplyTemplate: (String) -> Unit,
    private val template: NoteTemplateEntity,
    private val showTemplatePicker: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        onApplyTemplate(template.id)
        showTemplatePicker.value = false
    }
}
