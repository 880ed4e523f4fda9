/*
 * Lists what the e-mail login presenter can ask of its screen: open the register, recovery, main,
 * confirmation or SMS screens, or show an error.
 */
package net.midemex.ui.login

interface LoginMvpView {
    fun openRegisterActivity(name: String, email: String, origem: String, userId: String)
    fun openForgotActivity()
    fun openMainActivity(showAuthorizations: Boolean)
    fun openConfirmationActivity()
    fun openSmsConfirmationActivity(data: Map<String, Any>)
    fun errorResponse(msg: String)
}
