package net.midemex.ui.shareSchedule

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.databinding.ActivityShareScheduleBinding
import net.midemex.fragments.ShareOthersScheduleFragment
import net.midemex.fragments.ShareScheduleFragment
import net.midemex.util.Constants

/**
 * The scheduled rides when the branch shares them: the user's own and those of the company that
 * the user may join, one tab each. A ride followed from its details answers 13 with its id.
 */
class ShareScheduleActivity : AppCompatActivity() {

    lateinit var binding: ActivityShareScheduleBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareScheduleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.scheduled_rides)

        binding.viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = 2

            override fun getItem(position: Int): Fragment =
                if (position == 0) ShareScheduleFragment.newInstance() else ShareOthersScheduleFragment.newInstance()

            override fun getPageTitle(position: Int): CharSequence =
                getString(if (position == 0) R.string.my_schedules else R.string.others_schedules)
        }
        binding.tabs.setupWithViewPager(binding.viewPager)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_SCHEDULED_CODE && resultCode == Constants.RESULT_IN_PROGRESS_CODE) {
            setResult(Constants.RESULT_IN_PROGRESS_CODE, data)
            finish()
            return
        }
        // The lists start the details and join screens from this activity, so they get the results from here
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
