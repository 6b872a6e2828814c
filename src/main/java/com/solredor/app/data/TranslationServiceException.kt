package com.solredor.app.data

/**
 * Private, so this exception can only be thrown from within this file.
 */
private class TranslationServiceException(message: String) : IllegalStateException(message)
