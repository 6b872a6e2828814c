/*
 * Kinds of annotation that an AnnotationEntity row can record.
 */
package com.solredor.app.data

enum class AnnotationType { PAGE_NOTE, BOOKMARK, AREA, HIGHLIGHT, UNDERLINE, STRIKEOUT }
