/*
 * Runs the e-mail sign-in screens under Robolectric: the login for each kind of server answer, the
 * anonymous login, required and badly formatted fields, registration with and without a document
 * photo, the e-mail confirmation and password recovery. A screen is mostly reached by passing the
 * intent the screen before started to open, which also checks its class. Two tests cut the server
 * off by pointing the base API at a local port, and serverBack sets that field back to null after
 * every test.
 */
package net.midemex.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import java.io.FileOutputStream
import net.midemex.R
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.SignInTest
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.document.DocumentActivity
import net.midemex.ui.forgot.ForgotActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The e-mail sign-in: login by each answer of the server, registration, confirmation and recovery
class EmailSignInTest : SignInTest() {

    private fun loginScreen(): LoginActivity {
        // The configuration is loaded before the activity is built and taken through setup, so the
        // screen starts with it.
        configLoaded()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @Test
    fun loginOpensMainWithTheUsersProfile() {
        val login = login("ana.souza@exemplo.com.br", "senha123")
        assertEquals(MainActivity::class.java.name, nextStarted(login).component?.className)
        assertEquals("Ana Souza", app.dataManager.dataLogin_2.nome)
        // The login screen finishes itself once main is started.
        assertTrue(login.isFinishing)
    }

    // An unknown account gets the same answer ("0" with the server's message)
    @Test
    fun wrongPasswordShowsTheServersMessage() {
        login("ana.souza@exemplo.com.br", "errada1")
        // The dialog shows the server's own message unchanged.
        assertEquals("E-mail ou senha inválidos.", dialog().message)
    }

    @Test
    fun pendingEmailOpensItsConfirmation() {
        val login = login("bruno.lima@exemplo.com.br", "senha123")
        // The address the user typed is passed on as the email extra.
        assertEquals("bruno.lima@exemplo.com.br", open<ConfirmationActivity>(nextStarted(login)).intent.getStringExtra("email"))
    }

    @Test
    fun pendingSmsIsValidatedThenTheLoginEndsInMain() {
        val email = "carla.mendes@exemplo.com.br"
        val sms = open<UserSmsValidationActivity>(nextStarted(login(email, "senha123")))
        // The code dispatch holds for this address is typed only after the SMS screen has shown a
        // toast.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        sms.binding.edtCode.setText(dispatch.token(email))
        sms.binding.btnContinue.performClick()
        // The login screen logs in by itself with what it handed on
        val again = open<LoginActivity>(nextStarted(sms))
        assertEquals(MainActivity::class.java.name, nextStarted(again).component?.className)
    }

    // From here on the server can't be reached, until the test ends
    private fun serverGone() {
        // Port 1 on the loopback address is where the test expects no server, so every base API
        // call fails from here on.
        RetrofitGenerator.baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi::class.java, "http://127.0.0.1:1/")
    }

    @After
    fun serverBack() {
        // Runs after every test, including those that never call serverGone, and leaves the base
        // API null.
        RetrofitGenerator.baseInterfaceApi = null
    }

    @Test
    fun loginWhoseProfileIsNotReadEndsWithTheError() {
        val login = login("ana.souza@exemplo.com.br", "senha123")
        // The server took the login; the profile is asked for after that
        serverGone()
        assertEquals(login.getString(R.string.operation_failed), dialog().message)
    }

    @Test
    fun anonymousLoginWithNoServerEndsWithTheError() {
        val login = loginScreen()
        serverGone()
        login.binding.txtLoginAnonymous.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.operation_failed) }
        // The failure shows only as a toast, and the latest dialog must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anonymousLoginOpensMain() {
        val login = loginScreen()
        login.binding.txtLoginAnonymous.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(login).component?.className)
        assertEquals("anonimo", app.dataManager.dataLogin_2.tipoLogin)
    }

    @Test
    fun emptyFieldsAreMarkedRequired() {
        val login = loginScreen()
        login.binding.btnLogin.performClick()
        assertEquals(login.getString(R.string.field_required), login.binding.edtLoginEmail.error)
        // Both fields carry the error after one click, not only the first empty one.
        assertEquals(login.getString(R.string.field_required), login.binding.edtLoginPassword.error)
    }

    /**
     * Fills every field with Eva's data, ticks the terms and presses register; callers then read
     * what register started.
     */
    private fun fillRegistration(register: RegisterActivity) = with(register.binding) {
        edtRegisterName.setText("Eva Nunes")
        edtRegisterEmail.setText("eva.nunes@exemplo.com.br")
        edtRegisterMobilePhone.setText("41991234567")
        edtRegisterPassword.setText("senha123")
        chkTerms.isChecked = true
        btnRegister.performClick()
    }

    @Test
    fun registrationAsksToConfirmTheEmail() {
        val login = loginScreen()
        login.binding.txtLoginRegister.performClick()
        val register = open<RegisterActivity>(nextStarted(login))
        fillRegistration(register)
        val confirmation = open<ConfirmationActivity>(nextStarted(register))
        assertEquals("eva.nunes@exemplo.com.br", confirmation.intent.getStringExtra("email"))
    }

    @Test
    fun registrationWithTheDocumentPhoto() {
        // With this flag set to 1, register must start the document screen instead of the
        // confirmation.
        config("registrar_foto_documento" to "1")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fillRegistration(register)
        val documentIntent = nextStarted(register)
        // The controller is kept so the same screen can be recreated below.
        val controller = Robolectric.buildActivity(DocumentActivity::class.java, documentIntent).setup()
        controller.get().binding.edtCpf.setText("12345678909")
        // Granted first, so the picture button goes on to start the camera for a result.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        controller.get().binding.btnTakePicture.performClick()

        // The camera writes its picture where the screen asked, while the system ends the screen
        val camera = shadowOf(controller.get()).nextStartedActivityForResult
        // The screen must have made exactly one file in its pictures folder for the camera to
        // write to; single fails on none or several.
        val photo = controller.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Writes an 8 by 8 pixel JPEG at quality 90 into that file, as the camera would.
        FileOutputStream(photo).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        controller.recreate()
        val document = controller.get()
        // The result reaches the recreated instance with the first request code, so the screen
        // must still know the file's path after recreation.
        shadowOf(document).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, Intent())
        // A retake left in the camera keeps the picture
        document.binding.btnTakePictureAgain.performClick()
        shadowOf(document).callOnActivityResult(shadowOf(document).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, Intent())
        document.binding.btnFinish.performClick()
        // The path returned under pathImgDocument is that of the first picture, untouched by the
        // cancelled retake.
        assertEquals(photo.absolutePath, shadowOf(document).resultIntent.getStringExtra("pathImgDocument"))
        // The document result is handed back to register under the intent it started; only then
        // does register go on to the confirmation.
        shadowOf(register).receiveResult(documentIntent, shadowOf(document).resultCode, shadowOf(document).resultIntent)

        assertEquals(ConfirmationActivity::class.java.name, nextStarted(register).component?.className)
    }

    @Test
    fun termsOpenTheBranchesLink() {
        configLoaded()
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.binding.txtRegisterAdvise.performClick()
        assertEquals("https://portal.cooperaco.example/termos", nextStarted(register).dataString)
    }

    @Test
    fun confirmationResendsTheEmailAndTakesItsToken() {
        configLoaded()
        val email = "bruno.lima@exemplo.com.br"
        val intent = Intent(app, ConfirmationActivity::class.java).putExtra("email", email)
        val confirmation = Robolectric.buildActivity(ConfirmationActivity::class.java, intent).setup().get()
        confirmation.binding.btnResend.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast repeats the address the confirmation was opened with.
        assertEquals("Enviamos de novo o e-mail de confirmação para $email.", ShadowToast.getTextOfLatestToast())

        confirmation.binding.edtCode.setText(dispatch.token(email))
        confirmation.binding.btnContinue.performClick()
        // A right token makes the screen finish, with a toast saying the e-mail was confirmed.
        waitUntil { confirmation.isFinishing }
        assertEquals("E-mail confirmado.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgottenPasswordIsSentByEmail() {
        val login = loginScreen()
        login.binding.txtLoginForgot.performClick()
        val forgot = open<ForgotActivity>(nextStarted(login))
        forgot.binding.edtEmail.setText("ana.souza@exemplo.com.br")
        forgot.binding.btnSend.performClick()
        assertEquals("Enviamos uma nova senha para ana.souza@exemplo.com.br.", dialog().message)
        dialog().press()
        // Pressing the dialog's button closes the forgot screen.
        waitUntil { forgot.isFinishing }
    }

    @Test
    fun invalidEmailIsMarked() {
        configLoaded()
        val forgot = Robolectric.buildActivity(ForgotActivity::class.java).setup().get()
        forgot.binding.edtEmail.setText("ana.souza@")
        forgot.binding.btnSend.performClick()
        // An address with nothing after the at sign gets the format error, not the required-field
        // one.
        assertEquals(forgot.getString(R.string.incorrect_format), forgot.binding.edtEmail.error)
    }
}
