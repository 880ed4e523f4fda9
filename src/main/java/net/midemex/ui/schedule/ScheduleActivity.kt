package net.midemex.ui.schedule

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityScheduleBinding
import net.midemex.util.Constants
import java.util.Calendar

/**
 * Date and time of a scheduled ride, or back to a ride now.
 */
class ScheduleActivity : AppCompatActivity() {

    lateinit var binding: ActivityScheduleBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScheduleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.schedule)
        binding.timePicker.setIs24HourView(true)

        val attendanceService = (application as MvpApp).attendanceService
        binding.btnSchedule.setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.set(binding.datePicker.year, binding.datePicker.month, binding.datePicker.dayOfMonth, binding.timePicker.hour, binding.timePicker.minute, 0)
            attendanceService.scheduledDate = calendar.time
            attendanceService.isSchedule = true
            setResult(Constants.RESULT_SCHEDULE_CODE, Intent().putExtra("schedule", true))
            finish()
        }
        binding.btnNow.setOnClickListener {
            attendanceService.isSchedule = false
            setResult(Constants.RESULT_SCHEDULE_CODE, Intent().putExtra("schedule", false))
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
