package net.midemex.enums

/**
 * Vehicle type codes of the server and the "tipo_veiculo" config.
 */
enum class VehicleType(val type: String) {
    AUTOMOBILE("1"),
    MOTORCYCLE("2"),
    TOW_TRUCK("3"),
    PRIVATE_AUTOMOBILE("4")
}
