package com.solredor.app.data

/** Deletes a paper and everything anchored to it: annotations, notes, reading progress. */
internal suspend fun LibraryRepository.deletePublicationCascade(id: String) {
    // Child rows go first and the publication row last, so nothing is left pointing at a missing
    // paper if a step fails midway.
    annotationDao.deleteForPublication(id)
    publicationNoteFieldDao.deleteForPublication(id)
    publicationNoteDao.deleteForPublication(id)
    progressDao.delete(id)
    publicationDao.delete(id)
}
