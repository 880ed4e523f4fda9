package net.midemex.ui.request

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.survey.SurveyActivity
import net.midemex.model.AutorizationsModel
import net.midemex.service.UserService
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** What the request asks for before it goes out: the company's classificators, the category's survey. */
class RequestGatesJobsTest : RequestJobs() {

    @Test
    fun classificatorsFilledBeforeTheRequest() {
        // Ana rides for her company, whose invoiced payment asks for its classificators
        startMain {
            val login = app.dataManager.dataLogin_2.apply { pessoaCliente = "3001"; pessoaAutorizado = "4001" }
            var changed = false
            UserService(app.dataManager, app.configService).changeAuthorization(AutorizationsModel(), login, true) { changed = it.success }
            waitUntil { changed }
        }
        toStepTwo()
        choosePayment("Faturado (empresa)")
        content.btnRequest.performClick()
        // The company's invoice data, confirmed
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val form = opened(ClassificatorsActivity::class.java, 22)
        waitUntil { form.binding.btnSubmit.isEnabled }
        (form.binding.formLayout.getChildAt(0) as EditText).setText("CC-204")
        form.binding.btnSubmit.performClick()
        returned(form)
        waitUntil { main.currentStep == "3" }
    }

    @Test
    fun surveyAnsweredBeforeTheRequest() {
        // The vertical list picks a category on the tap itself
        startMain("orientacao_lista_categoria" to "vertical")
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
