package net.midemex.enums

/**
 * Values of the "orientacao_lista_categoria" config.
 */
enum class CategoryLayoutOrientation(val type: String) {
    HORIZONTAL("horizontal"),
    VERTICAL("vertical")
}
