package net.midemex.model

/**
 * One star level of a rating page with its question and options.
 */
class RatingLevelModel(val name: String, val question: String) {
    /**
     * Starts empty; a level without options keeps it empty.
     */
    val notes = ArrayList<RatingNotes>()
}
