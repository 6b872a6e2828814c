package com.solredor.app.ui

/**
 * The app's screens, used for navigation.
 */
enum class AppScreen {
    LIBRARY,
    RECENT,
    SEARCH,
    SETTINGS,
    READER
}
