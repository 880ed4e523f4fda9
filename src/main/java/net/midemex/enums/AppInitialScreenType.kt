package net.midemex.enums

/**
 * Values of the "tipo_tela_inicial" config; any other value, "1" by default, opens the map.
 */
enum class AppInitialScreenType(val type: String) {
    LOGIN("2")
}
