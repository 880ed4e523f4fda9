package net.midemex.ui.request

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.survey.SurveyActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import replacement.server.ReplacementServer

/** What the request asks for before it goes out: the company's classificators, the category's survey. */
class RequestGatesJobsTest : RequestJobs() {

    @Test
    fun classificatorsFilledBeforeTheRequest() {
        startMain()
        toStepTwo()
        choosePayment("Faturado (empresa)")
        content.btnRequest.performClick()
        val form = opened(ClassificatorsActivity::class.java, 22)
        waitUntil { form.binding.btnSubmit.isEnabled }
        (form.binding.formLayout.getChildAt(0) as EditText).setText("CC-204")
        form.binding.btnSubmit.performClick()
        returned(form)
        waitUntil { main.currentStep == "3" }
        val ride = ReplacementServer.dispatch().describe(main.solicitationService.currentIdRide.toInt())
        assertEquals("CC-204", ride.toString().substringAfter("dsClassificador1_1=").substringBefore(","))
    }

    @Test
    fun surveyAnsweredBeforeTheRequest() {
        startMain()
        toStepTwo()
        content.listCategory.clickRow(2)
        waitUntil { app.attendanceService.categorySelected?.CdEnquete == 1 }
        choosePayment("Dinheiro")
        content.btnRequest.performClick()
        val survey = opened(SurveyActivity::class.java, 38)
        for (i in 0 until survey.binding.formLayout.childCount) {
            val question = survey.binding.formLayout.getChildAt(i) as? RadioGroup ?: continue
            (question.getChildAt(0) as RadioButton).isChecked = true
        }
        survey.binding.btnSubmit.performClick()
        returned(survey)
        waitUntil { main.currentStep == "3" }
    }
}
