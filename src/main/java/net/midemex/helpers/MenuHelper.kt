/*
 * Builds and refreshes MainActivity's navigation drawer. checkMenuLayout picks one of two drawer
 * menus from the logged-in flag, fills the header with the stored login data and applies
 * config-driven visibility. While logged in, it also starts a server request for the allowed menu
 * codes. Each reply or failure goes through setMenus or onFailure and schedules another refresh 20
 * seconds later on handlerMenu. That refresh reruns updateMenus through runnableMenu, so the
 * request repeats as a polling loop. checkOthersMenus runs after every inflate and every server
 * update, so the config rules are always applied last.
 */
package net.midemex.helpers

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.NavHeaderMainBinding
import net.midemex.enums.UserAuthModel
import net.midemex.model.GenericModel
import net.midemex.model.MenuModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MenuHelper(
        private val dataManager: DataManager,
        private val mActivity: MainActivity
) {
    /**
     * Only a default; checkMenuLayout overwrites it before any menu is inflated.
     */
    var menuChoose = R.menu.activity_main1_drawer
    var attendanceService: AttendanceService = (mActivity.application as MvpApp).attendanceService
    val configService: ConfigService = (mActivity.application as MvpApp).configService
    var menus = mutableListOf<MenuModel>()
    var handlerMenu = Handler()
    /**
     * Runs updateMenus on an IO coroutine, where the request is only enqueued. Every reschedule
     * first removes this same runnable, so at most one refresh is pending on handlerMenu.
     */
    var runnableMenu = Runnable { CoroutineScope(Dispatchers.IO).launch { updateMenus() } }

    /**
     * Header data is set first and the request is only enqueued, so its reply reaches setMenus
     * later and works on the menu inflated below.
     */
    fun checkMenuLayout() {
        checkMenuInfos()
        updateMenus()
        // The double-bang means a null loggedInMode throws here, in checkMenuInfos and in
        // updateMenus.
        menuChoose = if (dataManager.loggedInMode!!) R.menu.activity_main1_drawer else R.menu.activity_main2_drawer

        // Clearing first keeps inflateMenu from adding a second copy of the items to the existing
        // menu.
        mActivity.activityMainBinding.navView .menu.clear()
        mActivity.activityMainBinding.navView .inflateMenu(menuChoose)
        val headerView = mActivity.activityMainBinding.navView.getHeaderView(0)
        val blocInfoPerfil = headerView.findViewById<LinearLayout>(R.id.bloc_info_perfil)
        val blocAuth = headerView.findViewById<LinearLayout>(R.id.bloc_auth)
        if (menuChoose == R.menu.activity_main1_drawer) {
            blocAuth.visibility = View.VISIBLE
            blocInfoPerfil.visibility = View.VISIBLE
        } else {
            blocAuth.visibility = View.GONE
            blocInfoPerfil.visibility = View.GONE
        }

        // Inflation brings back the XML visibility of every item, so the config and attendance
        // rules must be applied again afterwards.
        checkOthersMenus()
        val menuItem = mActivity.activityMainBinding.navView.menu.findItem(R.id.nav_version)
        val view = menuItem.actionView
        // The version item must have an action view that contains textVersion, or this double-bang
        // throws.
        val textVersion = view!!.findViewById<TextView>(R.id.textVersion)
        textVersion.text = "v 8.50"
    }

    private fun checkMenuInfos() {
        val headerView = mActivity.activityMainBinding.navView.getHeaderView(0)
        NavHeaderMainBinding.bind(headerView).apply {
            if (dataManager.loggedInMode!!) {
                val dataLogin = dataManager.getDataLogin_2()
                // Anonymous logins keep the placeholder image but still fill in the name, phone,
                // company and profile fields below.
                if (dataLogin.tipoLogin == "anonimo") headerView.findViewById<ImageView>(R.id.profileImage).setImageResource(R.drawable.icon_profile2) else {
                    var urlImage = "https://api.fleet-portal.example/Portal/portal/GetByIdAndTipo" + "?cdPessoa=" + dataLogin.id + "&cdTipoImagem=1"
                    // The Elvis operator binds tighter than ==, so a missing modelo_auth_usuario
                    // counts as "v1". The stored photo URL replaces the built one only for the
                    // phone auth model and only when the URL is non-empty.
                    if (configService.getConfigWithName("modelo_auth_usuario") ?: "v1" == UserAuthModel.PHONE.type && dataLogin.urlFotoPerfil.isNotEmpty()) {
                        urlImage = dataLogin.urlFotoPerfil
                    }
                    // Both memory policies skip Picasso's memory cache, so a changed profile photo
                    // appears on the next load.
                    Picasso.get()
                        .load(urlImage)
                        .placeholder(R.drawable.icon_profile2)
                        .resize(350, 350)
                        .centerInside()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(profileImage)
                }
                profileName.text = dataLogin.nome
                profilePhone.text = dataLogin.celular
                profileCompany.text = dataLogin.nomeCliente
                profilePosition.text = dataLogin.nomePerfil
                mActivity.activityMainBinding.appBarMain.contentMain.textUserName.text = dataLogin.nome
                mActivity.activityMainBinding.appBarMain.contentMain.textUserPhone.text = dataLogin.celular
            } else {
                // The logged-out branch clears only the drawer header, not the user labels in
                // contentMain.
                profileImage.setImageResource(R.drawable.icon_profile2)
                profileName.text = ""
                profilePhone.text = ""
                profileCompany.text = ""
                profilePosition.text = ""
            }
        }
    }

    fun updateMenus() {
        if (dataManager.loggedInMode!!) getLoggedMenu()
    }

    fun getLoggedMenu() {
        val dataLogin = dataManager.getDataLogin_2()
        // Without a user id no request is sent and nothing is rescheduled, so polling stops here.
        if (dataLogin.id == null) return

        val params = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdPerfil" to dataLogin.perfil,
                "cdTipoOrigem" to "6",
                "cdFilial" to configService.cdFilial,
                "cdTipoPlataforma" to 2,
                "nrVersaoApp" to "8.50"
        )

        val requestEnvelope = GenericModel().getMenu(params)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(requestEnvelope).enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onResponse( call: Call<GenericResponseEnvelope>, loginResponse: Response<GenericResponseEnvelope>) {
                loginResponse.body()?.let {
                    // An empty result neither updates the menu nor reschedules, so polling stops
                    // until updateMenus is called again.
                    if (it.body.menuResponse.menuResult.size > 0) {
                        setMenus(it.body.menuResponse.menuResult)
                        handlerMenu.removeCallbacks(runnableMenu)
                        handlerMenu.postDelayed(runnableMenu, 20000)
                    }
                } ?: onFailure(call, Throwable())
            }
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                if(t.message != null) Log.e("sendLogin", "error: " + t.message!!)
                // A failed refresh is tried again at the next period
                handlerMenu.removeCallbacks(runnableMenu)
                handlerMenu.postDelayed(runnableMenu, 20000)
            }
        })
    }

    // Shows only the menus returned by the server and updates their notification badges
    private fun setMenus(menuList: ArrayList<MenuModel>) {
        // Rebuilt from the currently inflated menu on every reply, so the item references stay
        // valid after checkMenuLayout inflates again.
        menus = getMenuList(mActivity)

        var menuIndex = 0
        var count = 0
        for (menu in menus) {
            var exists = false
            for (menuResult in menuList) {
                if (menu.cdMenu == menuResult.cdMenu) {
                    // The server's model replaces the local entry, and for a duplicate cdMenu the
                    // last match wins. ArrayList.set does not change the list's structure, so the
                    // for-in loop keeps iterating.
                    menus[menuIndex] = menuResult
                    exists = true
                }
            }
            // Visibility uses the loop variable, which still holds the MenuItem from getMenuList,
            // not the server model stored just above. Any code missing from the server reply is
            // hidden.
            menu.menuItem?.isVisible = exists

            // Only visible items that have an action view add to the total. For example, codes 54
            // and 80 with 2 and 3 notifications show badges "2" and "3" and send "5" to
            // setMenuBadge.
            if (exists && menu.menuItem?.actionView != null) {
                val view = menu.menuItem!!.actionView
                val textBadge = view!!.findViewById<TextView>(R.id.textBadge)

                count += menus[menuIndex].nrNotifica
                if (menus[menuIndex].nrNotifica > 0) {
                    textBadge.visibility = View.VISIBLE
                    textBadge.text = menus[menuIndex].nrNotifica.toString()
                } else textBadge.visibility = View.GONE
            }
            menuIndex++
        }
        mActivity.setMenuBadge(count.toString())
        // Runs after the server result, so the habilita_embarque_rapido config overrides the
        // server's visibility for nav_fast_boarding (code 185).
        checkOthersMenus()
    }

    private fun getMenuList(activity: MainActivity): MutableList<MenuModel> {
        val menuBinding = activity.activityMainBinding.navView.menu
        val menuList: MutableList<MenuModel> = ArrayList()

        menuList.add(MenuModel(80, menuBinding.findItem(R.id.nav_autorization)))
        menuList.add(MenuModel(83, menuBinding.findItem(R.id.nav_ateste)))
        menuList.add(MenuModel(94, menuBinding.findItem(R.id.nav_finalization)))
        menuList.add(MenuModel(54, menuBinding.findItem(R.id.nav_rides)))
        menuList.add(MenuModel(55, menuBinding.findItem(R.id.nav_schedule)))
        menuList.add(MenuModel(56, menuBinding.findItem(R.id.nav_completed)))
        menuList.add(MenuModel(57, menuBinding.findItem(R.id.nav_favorite)))
        menuList.add(MenuModel(58, menuBinding.findItem(R.id.nav_accredited)))
        menuList.add(MenuModel(185, menuBinding.findItem(R.id.nav_fast_boarding)))
        return menuList
    }

    private fun checkOthersMenus() {
        val creditCard = configService.getConfigWithName("tipo_operadora_credito")
        // A missing or empty value becomes -1. Any other value must parse as an integer, and a
        // value such as "0" makes the invoice item visible even without the credit card menu.
        val creditCardValue = if (creditCard != null && creditCard != "") creditCard.toInt() else -1
        val nav_view = mActivity.activityMainBinding.navView
        val menu = nav_view.menu

        var menuItem = menu.findItem(R.id.nav_payments)
        menuItem?.isVisible = attendanceService.showCreditCardMenu

        menuItem = menu.findItem(R.id.nav_invoice_info)
        menuItem?.isVisible = attendanceService.showCreditCardMenu || creditCardValue > -1

        menuItem = menu.findItem(R.id.nav_authorization)
        menuItem?.isVisible = attendanceService.showAuthorizationsMenu

        val shareMenu = configService.getConfigWithName("mostra_compartilhar")
        // String.toBoolean is true only for "true", ignoring case. A present value like "no" hides
        // the item, while an absent key leaves it as inflated.
        if (shareMenu != null && !shareMenu.toBoolean()) {
            menuItem = menu.findItem(R.id.nav_share)
            menuItem?.isVisible = false
        }

        val sugestionsMenu = configService.getConfigWithName("mostra_sugestoes")
        if (sugestionsMenu != null && !sugestionsMenu.toBoolean()) {
            menuItem = menu.findItem(R.id.nav_suggestion)
            menuItem?.isVisible = false
        }

        val termsMenu = configService.getConfigWithName("mostra_termos_de_uso")
        if (termsMenu != null && !termsMenu.toBoolean()) {
            menuItem = menu.findItem(R.id.nav_terms)
            menuItem?.isVisible = false
        }

        val centralTitle = configService.getConfigWithName("titulo_telefone_central")
        if (centralTitle != null) {
            menuItem = menu.findItem(R.id.nav_central_phone)
            menuItem?.title = centralTitle
        }

        val centralShow = configService.getConfigWithName("mostra_contato_central")
        // The visibility check runs after the title change, and a present value other than "true"
        // hides the central phone item.
        if (centralShow != null) {
            menuItem = menu.findItem(R.id.nav_central_phone)
            menuItem?.isVisible = centralShow.toBoolean()
        }

        val fastBoardingShow = configService.getConfigWithName("habilita_embarque_rapido")
        if (fastBoardingShow != null) {
            menuItem = menu.findItem(R.id.nav_fast_boarding)
            // Unlike the other flags, this comparison is case-sensitive, so "TRUE" hides fast
            // boarding.
            menuItem?.isVisible = (fastBoardingShow == "true")
        }

        val authModel = configService.getConfigWithName("modelo_auth_usuario") ?: "v1"

        menuItem = menu.findItem(R.id.nav_company_profile)
        // Company profile shows only for non-anonymous users under the phone auth model, with a
        // missing config treated as "v1".
        menuItem?.isVisible = dataManager.getDataLogin_2().tipoLogin != "anonimo" && authModel == UserAuthModel.PHONE.type
    }
}
