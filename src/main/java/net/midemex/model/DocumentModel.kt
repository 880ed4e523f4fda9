package net.midemex.model

/**
 * The identity document given at registration: its number and the path of its photo.
 */
class DocumentModel(nrDocument: String?, val pathImgDocument: String?) {
    // Sent as the registration's nrCPF, which takes no null
    val nrDocument: String = nrDocument ?: ""
}
