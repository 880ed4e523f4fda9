package net.midemex.enums

/**
 * Which list a ride row belongs to.
 */
enum class RidesType {
    RUNNING,
    SCHEDULED,
    SHARE
}
