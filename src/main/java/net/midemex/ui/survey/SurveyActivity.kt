package net.midemex.ui.survey

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestFormBinding
import net.midemex.model.GenericModel
import net.midemex.service.UserService
import net.midemex.util.Constants

/**
 * The survey of the selected category, answered before the ride is requested; the server keeps
 * the answers and the request carries their id.
 */
class SurveyActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestFormBinding
    private val answers = ArrayList<RadioGroup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.survey)
        binding.progressBar.visibility = View.GONE

        // The questions the main screen loaded: dsPergunta and its options (cdOpcao, dsOpcao)
        for (question in (application as MvpApp).surveyService!!.surveyArray) {
            question as Map<*, *>
            binding.formLayout.addView(TextView(this).apply { text = question["dsPergunta"]?.toString() })
            val group = RadioGroup(this)
            for (option in question["opcoes"] as List<*>) {
                option as Map<*, *>
                group.addView(RadioButton(this).apply {
                    id = View.generateViewId()
                    text = option["dsOpcao"]?.toString()
                    tag = option["cdOpcao"]?.toString()
                })
            }
            binding.formLayout.addView(group)
            answers.add(group)
        }
        binding.btnSubmit.setText(R.string.submit)
        binding.btnSubmit.isEnabled = true
        binding.btnSubmit.setOnClickListener { sendAnswers() }
    }

    private fun sendAnswers() {
        val app = application as MvpApp
        val data = mapOf(
            "cdEnquete" to app.attendanceService.categorySelected?.CdEnquete,
            "cdPessoaUsuario" to app.dataManager.dataLogin_2.id,
            // The chosen options, joined by "|" as the preferences are sent
            "cdOpcoes" to answers.mapNotNull { it.findViewById<RadioButton>(it.checkedRadioButtonId)?.tag }.joinToString("|"),
            "cdTipoOrigem" to "6",
            "cdFilial" to app.configService.cdFilial
        )
        binding.btnSubmit.isEnabled = false
        UserService(app.dataManager, app.configService).request(GenericModel().registraEnquete(data)) { returned ->
            binding.btnSubmit.isEnabled = true
            if (!returned.success || returned.dataList.isEmpty()) {
                Toast.makeText(this, returned.message.ifEmpty { getString(R.string.operation_failed) }, Toast.LENGTH_LONG).show()
                return@request
            }
            setResult(Constants.RESULT_SURVEY_RESULTS_CODE, Intent().putExtra("uiSurvey", returned.dataList[0].toString()))
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
