/*
 * Import kinds a source can be sorted into, with UNSUPPORTED covering anything else.
 */
package com.solredor.app.data

enum class ImportFormat {
    PDF,
    RIS,
    BIBTEX,
    UNSUPPORTED
}
