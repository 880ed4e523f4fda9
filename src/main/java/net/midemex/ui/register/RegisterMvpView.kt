/*
 * Callbacks that RegisterPresenter calls on the register screen, one for each criaUsuario outcome
 * or failure.
 */
package net.midemex.ui.register

interface RegisterMvpView {
    fun openConfirmActivity(data: Map<String, Any?>)
    fun openSmsValidationActivity(email: String)
    fun errorRegister(msg: String)
    fun existingUser()
    fun successResponse(msg: String)
    fun openMainActivity(showAuthorizations: Boolean)
}
