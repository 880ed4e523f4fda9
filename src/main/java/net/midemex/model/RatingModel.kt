package net.midemex.model

/**
 * The rating page of one type ("C" ride, "M" driver, "V" vehicle), one level per star.
 */
class RatingModel(val type: String) {
    /**
     * Starts empty and is filled after construction, one entry per star level.
     */
    val levels = ArrayList<RatingLevelModel>()
}
