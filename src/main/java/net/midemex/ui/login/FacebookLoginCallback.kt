/*
 * Handles the result of a Facebook login. On success it asks the Graph API for the logged-in
 * user's id, name and email, and passes the returned JSON to onProfile asynchronously. A null
 * profile or an SDK error shows a failure toast, and a cancel does nothing.
 */
package net.midemex.ui.login

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import net.midemex.R
import org.json.JSONObject

/**
 * Facebook sign-in: reads the profile's id, name and e-mail and hands them to onProfile. On the
 * login screen it logs in with them under Facebook's login origin "2".
 */
class FacebookLoginCallback(
    private val activity: Activity,
    private val onProfile: (JSONObject) -> Unit
) : FacebookCallback<LoginResult> {

    /**
     * The login screen's variant calls requestLogin with an empty password; optString yields ""
     * for any field the profile lacks, such as a hidden e-mail.
     */
    constructor(activity: LoginActivity) : this(activity, { profile ->
        activity.requestLogin(
            profile.optString("email"),
            "",
            "2",
            profile.optString("name"),
            profile.optString("id")
        )
    })

    override fun onSuccess(result: LoginResult) {
        val request = GraphRequest.newMeRequest(result.accessToken) { profile, _ ->
            if (profile == null) {
                Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
                return@newMeRequest
            }
            onProfile(profile)
        }
        // Limits the Graph answer to the three fields read above.
        request.parameters = Bundle().apply { putString("fields", "id,name,email") }
        request.executeAsync()
    }

    override fun onCancel() {}

    override fun onError(error: FacebookException) {
        Toast.makeText(activity, activity.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
    }
}
