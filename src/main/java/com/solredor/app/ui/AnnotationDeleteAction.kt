/*
 * Zero-argument callback that hands its one captured annotation to the delete handler when
 * invoked.
 */
package com.solredor.app.ui

import com.solredor.app.data.AnnotationEntity

private class AnnotationDeleteAction(
    private val onDelete: (AnnotationEntity) -> Unit,
    private val item: AnnotationEntity,
) : () -> Unit {
    override fun invoke() {
        onDelete(item)
    }
}
