/*
 * Checks the ride options set from step 2 or from the drawer: preferences, the branch's own
 * preference list, scheduling, coupons, and fast boarding by a driver's code. Each option screen
 * is opened from main, filled in and returned. The test then reads the outcome from main's labels,
 * the attendance service or the data manager.
 */
package net.midemex.ui.request

import net.midemex.R
import net.midemex.ui.addCouponVoucher.AddCouponVoucherActivity
import net.midemex.ui.fastBoarding.FastBoardingActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.schedule.ScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RideOptionsJobsTest : RequestJobs() {

    @Test
    fun choosePreferences() {
        openMain()
        toStepTwo()
        content.btnPreference.performClick()
        val screen = opened(main, PreferenceActivity::class.java, 6)
        waitUntil { screen.binding.listItems.adapter != null }
        // The first row is ticked and then confirmed with the action button. Main's preference
        // label then shows that row's name.
        screen.binding.listItems.clickRow(0)
        screen.binding.btnAction.performClick()
        returned(screen, main)
        waitUntil { content.btnPreferenceText.text == "Ar-condicionado" }
    }

    @Test
    fun preferencesOfTheConfiguredBranch() {
        // With cd_filial set to "450", the preference list must still start with
        // "Ar-condicionado".
        openMain("1001", "cd_filial" to "450")
        toStepTwo()
        content.btnPreference.performClick()
        val screen = opened(main, PreferenceActivity::class.java, 6)
        waitUntil { screen.binding.listItems.adapter != null }
        assertEquals("Ar-condicionado", screen.binding.listItems.adapter.getItem(0))
    }

    @Test
    fun scheduleRide() {
        openMain()
        toStepTwo()
        content.btnSchedule.performClick()
        val screen = opened(main, ScheduleActivity::class.java, 8)
        // DatePicker months are zero-based, so 4 is May. The date 20 May 2031 at 14:30 is shown as
        // "20/05/31 14:30".
        screen.binding.datePicker.updateDate(2031, 4, 20)
        screen.binding.timePicker.hour = 14
        screen.binding.timePicker.minute = 30
        screen.binding.btnSchedule.performClick()
        returned(screen, main)
        assertTrue(app.attendanceService.isSchedule)
        assertEquals("20/05/31 14:30", content.btnScheduleText.text.toString())
    }

    @Test
    fun couponAppliedAfterAWrongCode() {
        openMain()
        content.btnAddCouponVoucher.performClick()
        val screen = opened(main, AddCouponVoucherActivity::class.java, 53)
        // An empty code is rejected with a toast and the screen stays open.
        screen.binding.btnSubmit.performClick()
        assertEquals(main.getString(R.string.enter_coupon_voucher_code), ShadowToast.getTextOfLatestToast())

        screen.binding.editCode.setText("NAOEXISTE")
        screen.binding.btnSubmit.performClick()
        // An unknown code also leaves the screen open. The toast arrives only after the check
        // answers, so the test waits for it.
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.invalid_coupon_voucher) }

        screen.binding.editCode.setText("BEMVINDO")
        screen.binding.btnSubmit.performClick()
        returned(screen, main)
        assertEquals("Cupom de boas-vindas", app.attendanceService.selectedCouponVoucher!!.description)
        // The label embeds the coupon's description in its text.
        assertEquals("Cupom selecionado (Cupom de boas-vindas)", content.textAddCouponVoucher.text.toString())
    }

    @Test
    fun fastBoardingByDriverCode() {
        openMain()
        main.pick(R.id.nav_fast_boarding)
        val screen = opened(main, FastBoardingActivity::class.java, 47)
        // Code "101" must resolve to driver "77". That driver is stored in fastBoardingData, and
        // fast boarding mode is switched on.
        screen.binding.editCode.setText("101")
        screen.binding.btnSubmit.performClick()
        returned(screen, main)
        assertTrue(app.dataManager.isFastBoarding)
        assertEquals("77", main.fastBoardingData.cdPessoaMotorista)
    }
}
