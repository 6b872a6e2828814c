package com.solredor.app.reader

enum class ReaderPageLayout {
    /** One PDF page is displayed as one horizontal or vertical leaf. */
    SINGLE_PAGE,

    /** Two adjacent PDF pages are displayed as a facing page spread. */
    DOUBLE_PAGE,
}
