package com.solredor.app.reader

enum class ReaderNavigationMode {
    /** Swipe left/right to change pages. */
    HORIZONTAL_PAGING,

    /** Swipe up/down to read continuously, with each page forming a vertical leaf. */
    VERTICAL_SCROLL,
}
