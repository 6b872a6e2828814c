package com.solredor.app.ui

/**
 * Ekrany aplikacji używane do nawigacji.
 */
enum class AppScreen {
    LIBRARY,
    RECENT,
    SEARCH,
    SETTINGS,
    READER
}
