/*
 * Runs the phone sign-in screens under Robolectric. A known phone reveals a password field and
 * logs in. An unknown one goes through a dialog to registration and SMS validation, then back to
 * the login screen, which logs in with what it was handed. The tests also cover the anonymous
 * login, SMS recovery, the phone format check and which request carries the configured API key.
 * loginScreen hands back the controller, not the activity, so one test can pause and resume the
 * same login screen around a new intent.
 */
package net.midemex.ui.loginWithPhone

import android.app.ComponentCaller
import android.os.Binder
import android.view.View
import com.sun.net.httpserver.HttpServer
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.SignInTest
import net.midemex.ui.forgotWithPhone.ForgotWithPhoneActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.registerV2.RegisterV2Activity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

// The phone sign-in: login, registration with SMS validation, anonymous login and recovery
class PhoneSignInTest : SignInTest() {

    private fun loginScreen(): ActivityController<LoginWithPhoneActivity> {
        configLoaded()
        return Robolectric.buildActivity(LoginWithPhoneActivity::class.java).setup()
    }

    @Test
    fun knownPhoneAsksThePasswordThenOpensMain() {
        val login = loginScreen().get()
        login.binding.edtPhone.setText("41998765432")
        login.binding.btnContinue.performClick()
        // The password field is shown only after the server has answered for the phone, so the
        // test waits for it before typing.
        waitUntil { login.binding.edtPasswordLt.visibility == View.VISIBLE }
        login.binding.edtPassword.setText("senha123")
        login.binding.btnContinue.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(login).component?.className)
        assertEquals("Ana Souza", app.dataManager.dataLogin_2.nome)
    }

    /** Eva's unknown phone on [login] leads to registration, sent with [email]. */
    private fun register(login: LoginWithPhoneActivity, email: String): RegisterV2Activity {
        login.binding.edtPhone.setText("41991234567")
        login.binding.btnContinue.performClick()
        // The unknown phone raises a dialog whose button leads to registration.
        dialog().press()

        val register = open<RegisterV2Activity>(nextStarted(login))
        with(register.binding) {
            edtRegisterName.setText("Eva Nunes")
            edtRegisterEmail.setText(email)
            edtRegisterPassword.setText("senha123")
            chkTerms.isChecked = true
            btnRegister.performClick()
        }
        return register
    }

    @Test
    fun unknownPhoneRegistersValidatesBySmsAndLogsIn() {
        val controller = loginScreen()
        val login = controller.get()
        val register = register(login, "eva.nunes@exemplo.com.br")
        val sms = open<UserSmsValidationActivity>(nextStarted(register))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        sms.binding.edtCode.setText(dispatch.token("eva.nunes@exemplo.com.br"))
        sms.binding.btnContinue.performClick()

        // Back to the login screen below, which logs in with the phone and password handed on
        val back = nextStarted(sms)
        assertEquals(LoginWithPhoneActivity::class.java.name, back.component?.className)
        // As Android 15 hands it on: with its caller (Robolectric's newIntent only calls the older form)
        controller.pause()
        login.onNewIntent(back, ComponentCaller(Binder(), null))
        controller.resume()
        assertEquals(MainActivity::class.java.name, nextStarted(login).component?.className)
        assertEquals("Eva Nunes", app.dataManager.dataLogin_2.nome)
    }

    @Test
    fun malformedEmailIsNotRegistered() {
        val register = register(loginScreen().get(), "eva.nunes@exemplo")
        // An address with no dot after the at sign is refused with the required-field error, not
        // the format one.
        assertEquals(register.getString(R.string.field_required), register.binding.edtRegisterEmail.error)
    }

    @Test
    fun anonymousLoginOpensMainOnce() {
        val login = loginScreen().get()
        login.binding.txtLoginAnonymous.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(login).component?.className)
        // Time for a profile request to come back, which must not replace the anonymous profile
        Thread.sleep(500)
        waitUntil { true }
        // Nothing was started for a result, and the stored profile is still the anonymous one,
        // with the anonymous_login name.
        assertNull(shadowOf(login).nextStartedActivityForResult)
        assertEquals("anonimo", app.dataManager.dataLogin_2.tipoLogin)
        assertEquals(login.getString(R.string.anonymous_login), app.dataManager.dataLogin_2.nome)
    }

    @Test
    fun forgottenPasswordIsSentBySms() {
        val login = loginScreen().get()
        login.binding.txtLoginForgot.performClick()
        val forgot = open<ForgotWithPhoneActivity>(nextStarted(login))
        forgot.binding.edtPhone.setText("41998765432")
        forgot.binding.btnSend.performClick()
        // The server's message shows the number with +55 in front.
        assertEquals("Enviamos uma nova senha por SMS para +55 41998765432.", dialog().message)
        dialog().press()
        waitUntil { forgot.isFinishing }
    }

    @Test
    fun invalidPhoneIsMarked() {
        val login = loginScreen().get()
        login.binding.edtPhone.setText("4199")
        login.binding.btnContinue.performClick()
        // Four digits are too few and get the format error.
        assertEquals(login.getString(R.string.incorrect_format), login.binding.edtPhone.error)
    }

    @Test
    fun theApiKeyGoesToThePhoneServiceAlone() {
        config("chave_api_ws_app_passageiro" to "chave-123")
        // Records the X-API-KEY header of each request the local server receives, with a missing
        // header recorded as null.
        val keys = ArrayList<String?>()
        val repository = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request is answered with 404 and, through the -1 length, no body; only the recorded
        // header matters.
        repository.createContext("/") { keys.add(it.requestHeaders.getFirst("X-API-KEY")); it.sendResponseHeaders(404, -1); it.close() }
        repository.start()
        val repoUrl = RetrofitGenerator.REPO_URL
        try {
            // Both stored APIs are set to null so they are built again, the repository one with
            // the local URL.
            RetrofitGenerator.wsAppPassageiroInterfaceApi = null
            RetrofitGenerator.repoInterfaceApi = null
            RetrofitGenerator.REPO_URL = "http://127.0.0.1:${repository.address.port}/"
            // The phone service API is built first, with the key configured; the repository
            // request after it must still go without a key.
            RetrofitGenerator.getWsAppPassageiroInterfaceApi(app.configService)
            RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(GenericModel().getGPD(mapOf("cdTipoOrigem" to "6"))).execute()
            // Exactly one request arrived, and it had no key header.
            assertEquals(listOf(null), keys)
        } finally {
            // Restored in finally, so the usual URL and null APIs are back even when the assertion
            // fails.
            RetrofitGenerator.REPO_URL = repoUrl
            RetrofitGenerator.repoInterfaceApi = null
            RetrofitGenerator.wsAppPassageiroInterfaceApi = null
            repository.stop(0)
        }
    }
}
