package net.midemex.model

/**
 * An option of a rating level.
 */
class RatingNotes(val id: Int, val name: String)
