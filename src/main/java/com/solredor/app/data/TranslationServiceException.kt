package com.solredor.app.data

/**
 * Internal, so TranslationRepository.kt can throw it.
 */
internal class TranslationServiceException(message: String) : IllegalStateException(message)
