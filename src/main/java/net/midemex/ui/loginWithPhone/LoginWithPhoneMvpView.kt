/*
 * Lists what the phone login presenter asks of its screen. errorResponse receives "not_found",
 * "operation_failed" or the service's own message.
 */
package net.midemex.ui.loginWithPhone

import java.util.UUID

interface LoginWithPhoneMvpView {
    fun askRegister(ddi: Int, phone: String, password: String)
    fun openRegisterActivity(ddi: Int, phone: String, password: String)
    fun openForgotActivity()
    fun openMainActivity(showAuthorizations: Boolean)
    fun openConfirmationActivity(userId: UUID, ddi: Int, phone: String, pass: String)
    fun openSmsConfirmationActivity(data: Map<String, Any?>)
    fun errorResponse(msg: String)
    /**
     * LoginWithPhonePresenter passes isAnonUser as true only from the anonymous login and as false
     * from the phone login.
     */
    fun onLoginSuccess(id: UUID, idTemp: Int, jabberId: String, isAnonUser: Boolean)
}
