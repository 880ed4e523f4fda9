package net.midemex.ui.register

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import java.io.File
import net.midemex.R
import net.midemex.model.DocumentModel

/**
 * The document photo as sent in criaUsuario's imData; empty when no photo was taken. Reads the
 * file, so it runs off the main thread.
 */
fun base64Documento(document: DocumentModel): String {
    val path = document.pathImgDocument
    if (path.isNullOrEmpty()) return ""
    return Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
}

/**
 * Facebook sign-in on the register screen: fills the form with the profile, like the Google
 * sign-in there, and registers with Facebook's login origin "2".
 */
fun fbCallback(activity: RegisterActivity) = object : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        val request = GraphRequest.newMeRequest(result.accessToken) { profile, _ ->
            if (profile == null) {
                Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
                return@newMeRequest
            }
            activity.completeRegister = true
            activity.userIdPassed = profile.optString("id")
            activity.origemPassed = "2"

            activity.binding.edtRegisterEmail.setText(profile.optString("email"))
            activity.binding.edtRegisterName.setText(profile.optString("name"))
            activity.binding.edtRegisterEmail.isEnabled = false
            activity.binding.edtRegisterName.isEnabled = false
            activity.binding.edtRegisterPassword.visibility = View.GONE

            activity.binding.FrameLayoutFacebook.visibility = View.INVISIBLE
            activity.binding.FrameLayoutGmail.visibility = View.INVISIBLE
            activity.binding.orText.visibility = View.VISIBLE
            activity.binding.orText.text = activity.getString(R.string.confirm_your_data)
        }
        request.parameters = Bundle().apply { putString("fields", "id,name,email") }
        request.executeAsync()
    }

    override fun onCancel() {}

    override fun onError(error: FacebookException) {
        Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
    }
}
