package net.midemex.ui.updateScreen

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.databinding.ActivityUpdateScreenBinding

/**
 * Shown when the server asks for a newer app (versao_minima_app): says so and opens the app's
 * store page.
 */
class UpdateScreenActivity : AppCompatActivity() {
    lateinit var binding: ActivityUpdateScreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnUpdate.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
