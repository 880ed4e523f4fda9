package net.midemex.enums

/**
 * Values of the "modelo_auth_usuario" config; "v1", the default, is the e-mail sign-in.
 */
enum class UserAuthModel(val type: String) {
    PHONE("v2")
}
