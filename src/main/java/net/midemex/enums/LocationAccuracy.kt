package net.midemex.enums

/**
 * How precise a position sent back to the server is; the value goes as nrPrecisao.
 */
enum class LocationAccuracy(val value: Int) {
    PRECISE(1),
    APPROXIMATE(2)
}
