package net.midemex.model

/**
 * The identity document given at registration: its number and the path of its photo.
 */
class DocumentModel(val nrDocument: String?, val pathImgDocument: String?)
