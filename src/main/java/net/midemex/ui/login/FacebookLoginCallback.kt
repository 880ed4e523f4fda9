package net.midemex.ui.login

import android.os.Bundle
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import net.midemex.R

/**
 * Facebook sign-in on the login screen: logs in with the profile's e-mail, name and id under
 * Facebook's login origin "2".
 */
class FacebookLoginCallback(private val activity: LoginActivity) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        val request = GraphRequest.newMeRequest(result.accessToken) { profile, _ ->
            if (profile == null) {
                Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
                return@newMeRequest
            }
            activity.requestLogin(
                profile.optString("email"),
                "",
                "2",
                profile.optString("name"),
                profile.optString("id")
            )
        }
        request.parameters = Bundle().apply { putString("fields", "id,name,email") }
        request.executeAsync()
    }

    override fun onCancel() {}

    override fun onError(error: FacebookException) {
        Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
    }
}
