/*
 * Reading states from UNREAD through FINISHED, plus ARCHIVED.
 */
package com.solredor.app.data

enum class ReadingStatus { UNREAD, READING, FINISHED, ARCHIVED }
