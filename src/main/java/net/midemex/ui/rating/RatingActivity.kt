package net.midemex.ui.rating

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.util.Constants

/**
 * Rates the ride in idRide with the rating sheet's flow and layout (activity_rating), shown in
 * place; a rating the server took answers 19.
 */
class RatingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The sheet takes its arguments in its constructor, so it is built anew rather than restored
        super.onCreate(null)
        // 0 when the extra is missing.
        val idRide = intent.getIntExtra("idRide", 0)

        // Cancelling removes the sheet; the screen then closes without a result
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Fires for any fragment of this manager; the sheet is the only one added here.
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                finish()
            }
        }, false)

        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, RatingBottomSheetFragment(this, idRide, null) {
                // The result is set before finish so that it reaches the caller.
                setResult(Constants.RESULT_RATING_CODE)
                finish()
            })
            .commit()
    }
}
