/*
 * Key function that ignores its argument and always returns null.
 */
package com.solredor.app.ui

private object BatchTemplateNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
