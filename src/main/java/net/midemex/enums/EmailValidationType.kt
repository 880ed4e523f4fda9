package net.midemex.enums

/**
 * Values of the "tipo_validacao_email" config: the e-mail carries a link, or a token typed in
 * the app.
 */
enum class EmailValidationType(val type: String) {
    LINK("link"),
    TOKEN("token")
}
