package net.midemex.enums

/**
 * The flow that asked for SMS validation, so the validation screen knows where to go next.
 */
enum class SmsValidationInitiator {
    REGISTER,
    LOGIN,
    PROFILE,
    NEW_RIDE
}
