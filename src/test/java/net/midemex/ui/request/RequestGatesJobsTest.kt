package net.midemex.ui.request

import android.widget.RadioButton
import android.widget.RadioGroup
import net.midemex.ui.survey.SurveyActivity
import org.junit.Test

/** What the request asks for before it goes out: the category's survey. */
class RequestGatesJobsTest : RequestJobs() {

    @Test
    fun surveyAnsweredBeforeTheRequest() {
        // The vertical list picks a category on the tap itself
        openMain("1001", "orientacao_lista_categoria" to "vertical")
        toStepTwo()
        // Row 2 is the category that carries a survey.
        content.listCategory.clickRow(2)
        waitUntil { app.attendanceService.categorySelected?.CdEnquete == 1 }
        choosePayment("Dinheiro")
        content.btnRequest.performClick()
        val survey = opened(main, SurveyActivity::class.java, 38)
        for (i in 0 until survey.binding.formLayout.childCount) {
            // Only radio groups are questions; other children are skipped.
            val question = survey.binding.formLayout.getChildAt(i) as? RadioGroup ?: continue
            (question.getChildAt(0) as RadioButton).isChecked = true
        }
        // Submitted only once every question has an answer.
        survey.binding.btnSubmit.performClick()
        returned(survey, main)
        waitUntil { main.currentStep == "3" }
    }
}
