package net.midemex.enums

/**
 * What an account validation token is sent to; the type goes to the server as cdTipoValidacao.
 */
enum class AccountValidationType(val type: String) {
    EMAIL("1"),
    SMS("2")
}
