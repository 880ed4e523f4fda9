package net.midemex.scratchsa

import android.content.Intent
import android.widget.ListView
import net.midemex.AppTest
import net.midemex.ui.addressNew.AddressNew
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.fastBoarding.FastBoardingActivity
import net.midemex.ui.addCouponVoucher.AddCouponVoucherActivity
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.pointInterest.PointInterestFlowActivity
import net.midemex.components.AddressType
import net.midemex.model.AddressModel
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ExploreSaTest : AppTest() {
    private fun clickList(list: ListView, pos: Int) {
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.performItemClick(list.getChildAt(pos), pos, 0)
    }

    @Test fun screens() {
        signIn()
        val a = Robolectric.buildActivity(AddressNew::class.java, Intent().putExtra("type", "init")).setup().get()
        a.binding.btnSearch.performClick()
        println("TOAST " + ShadowToast.getTextOfLatestToast())
        a.binding.editSearch.setText("Comendador")
        a.binding.btnSearch.performClick()
        waitUntil { a.binding.listAddress.adapter!!.itemCount > 0 }
        a.binding.listAddress.measure(0, 0); a.binding.listAddress.layout(0, 0, 1000, 1000)
        a.binding.listAddress.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { a.isFinishing }
        println("ADDRESS " + shadowOf(a).resultCode + " " + shadowOf(a).resultIntent.extras)

        val f = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        waitUntil { f.binding.listItems.adapter != null }
        clickList(f.binding.listItems, 0)
        println("FAV " + shadowOf(f).resultCode + " " + shadowOf(f).resultIntent.extras)

        val p = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        waitUntil { p.binding.listItems.adapter != null }
        clickList(p.binding.listItems, 0)
        println("PAY " + shadowOf(p).resultCode + " " + app.attendanceService.selectedPayment)

        val pr = Robolectric.buildActivity(PreferenceActivity::class.java).setup().get()
        waitUntil { pr.binding.listItems.adapter != null }
        clickList(pr.binding.listItems, 0)
        pr.binding.btnAction.performClick()
        println("PREF " + shadowOf(pr).resultCode + " " + app.attendanceService.selectedPreferences.map { it.dsAtendimentoPreferencia })

        val cc = Robolectric.buildActivity(CreditCardActivity::class.java).setup().get()
        waitUntil { cc.binding.listItems.adapter != null }
        println("CARDS " + cc.binding.listItems.adapter.count + " status " + cc.binding.textStatus.visibility)
        cc.binding.btnAction.performClick()
        println("IFRAME " + shadowOf(cc).nextStartedActivityForResult.intent.component)

        val fb = Robolectric.buildActivity(FastBoardingActivity::class.java).setup().get()
        fb.binding.btnSubmit.performClick()
        println("TOAST " + ShadowToast.getTextOfLatestToast())
        fb.binding.editCode.setText("999")
        fb.binding.btnSubmit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != "Informe o código do motorista" }
        println("TOAST " + ShadowToast.getTextOfLatestToast())
        fb.binding.editCode.setText("101")
        fb.binding.btnSubmit.performClick()
        waitUntil { fb.isFinishing }
        println("FB " + shadowOf(fb).resultCode + " " + shadowOf(fb).resultIntent.extras)

        val cv = Robolectric.buildActivity(AddCouponVoucherActivity::class.java).setup().get()
        cv.binding.editCode.setText("bemvindo")
        cv.binding.btnSubmit.performClick()
        waitUntil { cv.isFinishing }
        println("CV " + shadowOf(cv).resultCode + " " + shadowOf(cv).resultIntent.extras)

        val cl = Robolectric.buildActivity(ClassificatorsActivity::class.java, Intent().putExtra("clientId", "3001").putExtra("authorizationId", "4001").putExtra("canAdd", true)).setup().get()
        waitUntil { cl.binding.btnSubmit.isEnabled }
        cl.binding.btnSubmit.performClick()
        println("CL fields " + cl.binding.formLayout.childCount + " finishing " + cl.isFinishing)
        (cl.binding.formLayout.getChildAt(0) as android.widget.EditText).setText("CC-10")
        cl.binding.btnSubmit.performClick()
        println("CL " + shadowOf(cl).resultCode + " " + app.classificatorsFormService.arrayFormAut.map { f -> f.map { it.dsTipoCampo + "=" + it.dsPessoaCampoLista } })

        val poi = Robolectric.buildActivity(PointInterestFlowActivity::class.java, Intent().putExtra("extra_address_typ", AddressType.DESTINY).putExtra("extra_base_address", app.initAddressModel)).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val typeFrag = poi.supportFragmentManager.fragments[0] as net.midemex.fragments.SelectPoiTypeFragment
        waitUntil { typeFrag.binding.listRecyclerview.adapter != null }
        typeFrag.binding.listRecyclerview.measure(0, 0); typeFrag.binding.listRecyclerview.layout(0, 0, 1000, 1000)
        typeFrag.binding.listRecyclerview.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val addrFrag = poi.supportFragmentManager.fragments.last() as net.midemex.fragments.SelectPoiAddressFragment
        waitUntil { addrFrag.binding.listRecyclerview.adapter!!.itemCount > 0 }
        addrFrag.binding.listRecyclerview.measure(0, 0); addrFrag.binding.listRecyclerview.layout(0, 0, 1000, 1000)
        addrFrag.binding.listRecyclerview.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        println("POI " + poi.isFinishing + " " + shadowOf(poi).resultCode + " " + shadowOf(poi).resultIntent.extras + " title " + poi.supportActionBar?.title)
    }
}
