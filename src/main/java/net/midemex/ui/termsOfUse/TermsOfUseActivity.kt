/*
 * Shows the terms of use in a WebView and records the user's answer through the application's data
 * manager. The page address comes from the "link_termos_de_uso" config entry, with a fixed
 * fallback address when that lookup returns null. Accepting clears the see-terms flag and moves to
 * the main screen. Rejecting sets the flag and ends the app. onCreate must fetch both services
 * from MvpApp before either button can fire.
 */
package net.midemex.ui.termsOfUse

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityTermsOfUseBinding
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity

class TermsOfUseActivity : AppCompatActivity(), TermsOfUseMvpView {
  lateinit var binding: ActivityTermsOfUseBinding
  private lateinit var dataManager: DataManager
  lateinit var configService: ConfigService

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityTermsOfUseBinding.inflate(layoutInflater)
    setContentView(binding.root)
    configService = (application as MvpApp).configService
    dataManager = (application as MvpApp).dataManager
    binding.wvTermsOfUse.loadUrl(
      configService.getConfigWithName(
        "link_termos_de_uso"
      ) ?: "https://portal.ride-service.example/RideService/portal/termosuso?cf=449"
    )

    binding.btnAccept.setOnClickListener {
      // openMainActivity writes false as well, so the flag is cleared on every path into it,
      // including calls through the view interface.
      dataManager.setSeeTermsOfUse(false)
      openMainActivity()
    }
    binding.btnReject.setOnClickListener {
      dataManager.setSeeTermsOfUse(true)
      closeApp()
    }
  }

  /**
   * finishAffinity finishes this activity and the ones below it in the task that share its
   * affinity, and System.exit then ends the process.
   */
  fun closeApp() {
    finishAffinity()
    System.exit(0);
  }

  override fun openMainActivity() {
    dataManager.setSeeTermsOfUse(false)
    val intent = Intent(this, MainActivity::class.java)
    startActivity(intent)
    finish()
  }

}
