/*
 * Landing screen that sends the user to sign-up or sign-in, choosing between two flows by the
 * "modelo_auth_usuario" config value. authModel starts as "v1" and is replaced only when the
 * lookup returns non-null. The click handlers read it afterwards: a value equal to
 * UserAuthModel.PHONE.type opens the phone login and RegisterV2 screens, and any other value opens
 * LoginActivity and RegisterActivity.
 */
package net.midemex.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityWelcomeBinding
import net.midemex.enums.UserAuthModel
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.loginWithPhone.LoginWithPhoneActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.ui.registerV2.RegisterV2Activity

class WelcomeActivity : AppCompatActivity() {
    lateinit var binding: ActivityWelcomeBinding
    var authModel = "v1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        (this.application as MvpApp).configService.getConfigWithName("modelo_auth_usuario")?.let {
            authModel = it
        }
        // Edge-to-edge lets content draw under the navigation bar, so the button's bottom margin
        // is set to the system-bar inset; a 48px bar gives a 48px margin. The insets are returned
        // unconsumed so other views still get them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.btnCreateAcc) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = systemBars.bottom
            }.let { params ->
                v.layoutParams = params
            }
            insets
        }
        binding.btnCreateAcc.setOnClickListener { openRegisterActivity() }
        binding.btnAccessAcc.setOnClickListener { openLoginActivity() }
        binding.txtWelcome.text =
            getString(
                R.string.welcome_to,
                "Rota Azul"
            )
    }

    fun openLoginActivity() {
        var loginIntent = Intent(this, LoginActivity::class.java)
        if (authModel == UserAuthModel.PHONE.type) {
            loginIntent = Intent(this, LoginWithPhoneActivity::class.java)
        }
        // CLEAR_TOP together with SINGLE_TOP reuses a login screen already in the task and drops
        // the activities above it, instead of stacking a second one.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(loginIntent)
    }

    fun openRegisterActivity() {
        var registerIntent = Intent(this, RegisterActivity::class.java)
        if (authModel == UserAuthModel.PHONE.type) {
            registerIntent = Intent(this, RegisterV2Activity::class.java)
        }
        // No flags are added here, so each tap starts a new register activity on top of the stack.
        startActivity(registerIntent)
    }
}
