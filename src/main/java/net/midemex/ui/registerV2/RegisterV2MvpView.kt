/*
 * Callbacks that RegisterV2Presenter calls on the phone register screen after a created account or
 * a failure.
 */
package net.midemex.ui.registerV2

import java.util.UUID

interface RegisterV2MvpView {
    fun openConfirmActivity(userId: UUID, ddi: Int, phone: String, pass: String)
    fun errorRegister(msg: String, statusCode: String?)
    fun successResponse(msg: String)
    fun openMainActivity(showAuthorizations: Boolean)
}
