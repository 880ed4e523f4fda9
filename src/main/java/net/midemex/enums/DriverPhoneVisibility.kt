package net.midemex.enums

/**
 * Values of the "telefone_motorista" config: show the driver's phone, show the central's, or
 * none.
 */
enum class DriverPhoneVisibility(val value: String) {
    SHOW("S"),
    SHOW_CENTRAL("C"),
    HIDE("N");

    companion object {
        fun fromValue(value: String): DriverPhoneVisibility? = entries.find { it.value == value }
    }
}
