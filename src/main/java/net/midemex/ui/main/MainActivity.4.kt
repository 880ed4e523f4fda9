package net.midemex.ui.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.R
import net.midemex.enums.UserAuthModel
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.AddressModel
import net.midemex.service.SolicitationService
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.addressNew.AddressNew
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.companyProfile.CompanyProfileActivity
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.fastBoarding.FastBoardingActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.loginWithPhone.LoginWithPhoneActivity
import net.midemex.ui.messages.MessagesActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.schedule.ScheduleActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
    NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    lateinit var solicitationService: SolicitationService

    private var currentStep: String? = null

    // The tag holds the expanded state of the "no driver" notice: "0" collapsed, "1" expanded
    private fun toggleDriverOffline() {
        if (activityMainBinding.appBarMain.contentMain.imageDriverOffline.tag == "0") {
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.setImageResource(R.drawable.ic_expand_less_black_24dp)
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.tag = "1"
            activityMainBinding.appBarMain.contentMain.textDriverOffline.text = resources.getString(R.string.no_driver_sinal_text)
        } else {
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.setImageResource(R.drawable.ic_expand_more_black_24dp)
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.tag = "0"
            activityMainBinding.appBarMain.contentMain.textDriverOffline.text = resources.getString(R.string.no_driver_sinal)
        }
    }

    fun contactCentral() {
        solicitationService.contactCentral(this)
    }

    private fun sendSuggestion() {
        // An empty "email_sugestao_radio" config is treated the same as a missing one, so no empty
        // cc parameter is added to the mailto link.
        var cooperado = configService
            .getConfigWithName("email_sugestao_radio") as String?
        if (cooperado == "") {
            cooperado = null
        }
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        var mailTo = "mailto:" + Uri.encode("support@mail.example")
        mailTo += "?subject=" +
                Uri.encode("Cooperaço - " + resources.getString(R.string.suggestion))
        mailTo = if (cooperado != null)
            // The cc address is appended without Uri.encode, unlike the recipient and the subject,
            // so it goes into the link exactly as stored.
            mailTo + "&cc=" + cooperado
        else
            mailTo
        val uri = Uri.parse(mailTo)
        emailIntent.data = uri
        startActivity(
            Intent.createChooser(
                emailIntent,
                resources.getString(R.string.choose_client)
            )
        )
    }

    private fun openShare() {
        val shareTextConfig =
            configService
                .getConfigWithName("texto_compartilhar") as String?
        val link =
            if (shareTextConfig == null || shareTextConfig == "")
                ""
            else
                shareTextConfig
        val shareLinkConfig =
            configService
                .getConfigWithName("link_compartilhar") as String?
        val shareLink =
            if (shareLinkConfig != null && shareLinkConfig != "")
                shareLinkConfig
            else
                ""
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        // When either config is missing or empty it becomes "", so the shared text can start with
        // or be only a space, e.g. " " when both are absent.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "$shareLink $link")
        startActivity(Intent.createChooser(sendIntent, "Send to"))
    }

    private fun showTerms() {
        val link =
            configService
                .getConfigWithName("link_termos_de_uso") as String?
        val linkTerms = if (link != null) if (link == "") "" else link else ""
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(linkTerms)
        startActivity(browserIntent)
    }

    private fun openLoginActivity(canGoBack: Boolean? = true) {
        val modeloAuth =
            configService.getConfigWithName("modelo_auth_usuario") as String? ?: "v1"
        var loginModel: Intent = Intent(
            this,
            LoginActivity::class.java
        )

        // When the "modelo_auth_usuario" config is missing it falls back to "v1", so the phone
        // login screen opens only when the config value matches UserAuthModel.PHONE.type exactly.
        if ( modeloAuth == UserAuthModel.PHONE.type)
            loginModel = Intent(
                this,
                LoginWithPhoneActivity::class.java
            )
        // Passes canGoBack through as a nullable Boolean, so the login screen sees whatever the
        // caller gave, including null.
        loginModel.putExtra("canGoBack", canGoBack)
        // Request code 2 is also used by showAuthorizations and showPaymentMethods, so results
        // from all three arrive under the same code in onActivityResult.
        startActivityForResult(loginModel, 2)
    }

    fun openAddressModal(addressObject: AddressModel) {
        val addressNewIntent =
            Intent(this, AddressNew::class.java)
        addressNewIntent.putExtra("type", addressObject.type)
        // Request code 4 is shared with openAddressEditModal and showFavorites, so their results
        // cannot be told apart by code alone.
        startActivityForResult(addressNewIntent, 4)
    }

    fun openAddressEditModal(addressObject: AddressModel) {
        val addressEditIntent =
            Intent(
                this,
                AddressEditActivity::class.java
            )
        addressEditIntent.putExtra("type", addressObject.type)
        startActivityForResult(addressEditIntent, 4)
    }

    private fun openPayments() {
        val paymentsIntent =
            Intent(this, PaymentActivity::class.java)
        startActivityForResult(paymentsIntent, 10)
    }

    private fun showPreferences() {
        val preferences =
            Intent(this, PreferenceActivity::class.java)
        startActivityForResult(preferences, 6)
    }

    private fun openSchedule() {
        val scheduleIntent =
            Intent(this, ScheduleActivity::class.java)
        startActivityForResult(scheduleIntent, 8)
    }

    private fun openPersonalInf() {
        val personalInfIntent =
            Intent(this, PerfilActivity::class.java)
        startActivityForResult(personalInfIntent, 24)
    }

    private fun openCall() {
        // Request code 1112 identifies the CALL_PHONE permission request; the call starts here
        // only when the permission is already granted.
        if (Utils.isPermissionGranted(this, Manifest.permission.CALL_PHONE, 1112)) {
            solicitationService.startCall(this)
        }
    }

    fun openRating(verify: Boolean) {
        // While the ride is still in progress the user has to wait for the driver before rating
        if (verify && currentStep == "3") {
            if (solicitationService.rideInfo.cdStatus == 1) {
                Utils.showBasicDialog(
                    this,
                    resources.getString(R.string.attention),
                    resources.getString(R.string.wait_driver)
                ) {}
                return
            }
        }
        // currentIdRide is converted with toInt(), so a value outside the Int range is not carried
        // over unchanged.
        val id: Int = solicitationService.currentIdRide.toInt()
        val ratingIntent =
            Intent(this, RatingActivity::class.java)
        ratingIntent.putExtra("idRide", id)
        startActivityForResult(ratingIntent, 18)
    }

    private fun showAuthorizations() {
        val authorizationIntent =
            Intent(this, AuthorizationActivity::class.java)
        // FLAG_ACTIVITY_SINGLE_TOP reuses the authorization screen if it is already on top instead
        // of stacking a second copy.
        authorizationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityForResult(authorizationIntent, 2)
    }

    private fun showCompanyProfile() {
        val companyIntent =
            Intent(this, CompanyProfileActivity::class.java)
        companyIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityForResult(companyIntent, 60)
    }

    private fun showPaymentMethods() {
        val creditCardIntent =
            Intent(this, CreditCardActivity::class.java)
        creditCardIntent.putExtra("type", "menu")
        startActivityForResult(creditCardIntent, 2)
    }

    private fun showMessages() {
        val messagesIntent =
            Intent(this, MessagesActivity::class.java)
        startActivityForResult(messagesIntent, 43)
    }

    private fun showRides() {
        val ridesIntent =
            Intent(this, RunningActivity::class.java)
        // Request code 12 is shared with showCompletedRides, so the running and completed ride
        // lists return under the same code.
        startActivityForResult(ridesIntent, 12)
    }

    /**
     * This screen, showPreAut, showNotFinalized and showNetwork are started without a request
     * code, so no result comes back to this activity from them.
     */
    private fun showAttest() {
        val attestIntent =
            Intent(this, WaitingAttestActivity::class.java)
        startActivity(attestIntent)
    }

    private fun showPreAut() {
        val preAutIntent =
            Intent(this, WaitingAuthorization::class.java)
        startActivity(preAutIntent)
    }

    private fun showNotFinalized() {
        val notFinalizedIntent =
            Intent(this, WaitingFinalizationActivity::class.java)
        startActivity(notFinalizedIntent)
    }

    private fun showScheduledRides() {
        val modeloAgendamento =
            configService.getConfigWithName("compartilha_agendamento")
        // Only a config value of "true" (any case) turns on the shared schedule screen; a missing
        // or other value opens ScheduledActivity.
        val compartilhaAgendamento = modeloAgendamento?.toBoolean() ?: false
        val scheduledRidesIntent =
            Intent(this, ScheduledActivity::class.java)
        // Both branches use request code 14, so the result handling is the same whichever schedule
        // screen opened.
        if (compartilhaAgendamento) {
            startActivityForResult(
                Intent(
                    this,
                    ShareScheduleActivity::class.java
                ), 14
            )
        } else {
            startActivityForResult(scheduledRidesIntent, 14)
        }
    }

    private fun showCompletedRides() {
        val completedRidesIntent =
            Intent(this, CompletedActivity::class.java)
        startActivityForResult(completedRidesIntent, 12)
    }

    private fun showFastBoarding() {
        val fastBoardingIntent =
            Intent(this, FastBoardingActivity::class.java)
        startActivityForResult(fastBoardingIntent, 47)
    }

    private fun showFavorites() {
        val favoritesIntent =
            Intent(this, FavoritesActivity::class.java)
        startActivityForResult(favoritesIntent, 4)
    }

    private fun showNetwork() {
        val networkIntent =
            Intent(this, NetworkActivity::class.java)
        startActivity(networkIntent)
    }
}
