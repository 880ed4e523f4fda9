package net.midemex.adapter

/**
 * Where an address row came from: the "more results" entry of a search, a place found by the
 * repository or Google, or the user's history.
 */
enum class AddressType {
    SEARCH,
    PLACES,
    HISTORIC
}
