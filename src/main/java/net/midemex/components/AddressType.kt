package net.midemex.components

/**
 * Which end of the ride an address screen edits; travels in intents and bundles, which enums
 * support as Serializable.
 */
enum class AddressType {
    INITIAL,
    DESTINY
}
