/*
 * Predicate that is true only for strings containing a non-whitespace character.
 */
package com.solredor.app.ui

object AcademicGuidanceBlankFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it.isNotBlank()
    }
}
