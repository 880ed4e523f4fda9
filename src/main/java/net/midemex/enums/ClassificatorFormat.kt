package net.midemex.enums

/**
 * Formats of a classificator field (FormAuthorization.cdTipoCampoFormato) whose metadata is sent
 * with its value.
 */
enum class ClassificatorFormat(val type: Int) {
    PHONE(2),
    ADDRESS(3)
}
