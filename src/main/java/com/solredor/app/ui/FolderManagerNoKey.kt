/*
 * Function that ignores its argument and always returns null.
 */
package com.solredor.app.ui

object FolderManagerNoKey : (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing? = null
}
