/*
 * Zero-argument callback that passes its captured annotation to the jump handler when invoked.
 */
package com.solredor.app.ui

import com.solredor.app.data.AnnotationEntity

private class AnnotationJumpAction(
    private val onJump: (AnnotationEntity) -> Unit,
    private val item: AnnotationEntity,
) : () -> Unit {
    override fun invoke() {
        onJump(item)
    }
}
