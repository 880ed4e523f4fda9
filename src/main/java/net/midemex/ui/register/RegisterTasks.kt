package net.midemex.ui.register

import android.util.Base64
import android.view.View
import java.io.File
import net.midemex.R
import net.midemex.model.DocumentModel
import net.midemex.ui.login.FacebookLoginCallback

/**
 * The document photo as sent in criaUsuario's imData; empty when no photo was taken. Reads the
 * file, so it runs off the main thread.
 */
fun base64Documento(document: DocumentModel): String {
    val path = document.pathImgDocument
    // No photo sends an empty string rather than leaving the field out.
    if (path.isNullOrEmpty()) return ""
    // NO_WRAP keeps the value on one line, with no newline every 76 characters.
    return Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
}

/**
 * Facebook sign-in on the register screen: fills the form with the profile, like the Google
 * sign-in there, and registers with Facebook's login origin "2".
 */
fun fbCallback(activity: RegisterActivity) = FacebookLoginCallback(activity) { profile ->
    activity.completeRegister = true
    // Set first, so a created account is logged in at once instead of confirming its e-mail.
    activity.userIdPassed = profile.optString("id")
    activity.origemPassed = "2"

    // optString gives an empty string for a field the profile lacks.
    activity.binding.edtRegisterEmail.setText(profile.optString("email"))
    activity.binding.edtRegisterName.setText(profile.optString("name"))
    // Locked, so the account is registered with the profile's e-mail and name.
    activity.binding.edtRegisterEmail.isEnabled = false
    activity.binding.edtRegisterName.isEnabled = false
    // No password: the account signs in through Facebook.
    activity.binding.edtRegisterPassword.visibility = View.GONE

    activity.binding.FrameLayoutFacebook.visibility = View.INVISIBLE
    activity.binding.FrameLayoutGmail.visibility = View.INVISIBLE
    activity.binding.orText.visibility = View.VISIBLE
    activity.binding.orText.text = activity.getString(R.string.confirm_your_data)
}
