/*
 * Takes any item, ignores it and always returns null.
 */
package com.solredor.app.ui

object FolderPickerNoKey : (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing? = null
}
