/*
 * Callbacks the confirmation presenter uses to report each outcome.
 */
package net.midemex.ui.confirmation

interface ConfirmationMvpView {
    fun openLoginActivity(msg: String)
    fun openSmsValidationActivity()
    fun errorResponse(msg: String)
    fun successResponse(msg: String)
}
