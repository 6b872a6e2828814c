/*
 * Outcome of an update check: already current, or an available AppUpdate.
 */
package com.solredor.app.data

sealed interface UpdateCheck {
    data object Current : UpdateCheck
    data class Available(val update: AppUpdate) : UpdateCheck
}
